/*
 * Shows a web page in a WebView inside a tab host, reading the page address from shared
 * preferences each time the fragment resumes. onCreateView must run before onResume, because
 * onResume loads into the WebView that onCreateView creates and stores in liveWeb. When the tab
 * becomes visible it sets the host activity's toolbar title and hides the up button, and each
 * resume also sends an analytics event.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.zalroVikApplication;

public class LiveFragment extends BaseFragment {
    /**
     * Assigned in onCreateView and used by onResume, so it is null until the view has been
     * created.
     */
    private WebView liveWeb;

    public LiveFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LiveFragment.
     */
    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        // The Bundle stays empty, since this fragment reads no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);

        liveWeb = (WebView) rootView.findViewById(R.id.webview_live);
        liveWeb.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient makes link navigation load inside this WebView instead of
        // being passed to another app.
        liveWeb.setWebViewClient(new WebViewClient());

        String userAgentString = liveWeb.getSettings().getUserAgentString();
        // Ensures the user agent carries exactly one "zalroVik/1.6" token: an existing 1.5 token
        // is rewritten in place rather than left beside a new one, and nothing is appended when
        // 1.6 is already present.
        if(userAgentString.contains("zalroVik/1.5")) {
            userAgentString = userAgentString.replace("zalroVik/1.5", "zalroVik/1.6");
            liveWeb.getSettings().setUserAgentString(userAgentString);
        }
        else if(!userAgentString.contains("zalroVik/1.6")) {
            userAgentString += " zalroVik/1.6";
            liveWeb.getSettings().setUserAgentString(userAgentString);
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
            // The cast requires the host to be a TabBarActivity; any other host throws
            // ClassCastException here.
            TabBarActivity activity = (TabBarActivity)getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.setToolbarTitle("LIVE");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The address is reread on every resume, so a changed preference takes effect the next
        // time the fragment resumes.
        String liveWebviewUrl = prefs.getString("nf_live_webview_url", "");

        liveWeb.loadUrl(liveWebviewUrl);

        // The event is sent on every resume, not only the first one.
        Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Live").setAction("Tab Select").setLabel("Selected Live Tab").build());
    }
}
