package com.zalrovik.zalrovik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrovik.zalrovik.R;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends BaseFragment {

    private WebView mWebview;
    private View emptyOverlayView;
    private String webViewUrl;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String urlToOpen) {
        final WebViewFragment fragment = new WebViewFragment();
        // Kept in the arguments, so a fragment the system recreates still opens its URL.
        Bundle args = new Bundle();
        args.putString("url", urlToOpen);
        fragment.setArguments(args);

        // Children cover the page in webview_frame and go on the back stack, using this fragment's
        // containerChildManager as it is at switch time.
        fragment.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = fragment.containerChildManager;
                FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
                transaction.add(R.id.webview_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };

        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webViewUrl = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebview = (WebView)rootView.findViewById(R.id.webview_fragment);
        mWebview.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, followed links open in this WebView rather than being handed
        // to another app.
        mWebview.setWebViewClient(new WebViewClient());
        String tempDefaultUserAgentString = mWebview.getSettings().getUserAgentString();
        // An older zalroVik/1.5 token is rewritten to 1.6. The token is appended only when 1.6
        // is not already present, so it is never added twice.
        if (tempDefaultUserAgentString.contains("zalroVik/1.5")) {
            tempDefaultUserAgentString = tempDefaultUserAgentString.replace("zalroVik/1.5","zalroVik/1.6");
            mWebview.getSettings().setUserAgentString(tempDefaultUserAgentString);
        } else if (!tempDefaultUserAgentString.contains("zalroVik/1.6")) {
            tempDefaultUserAgentString += " zalroVik/1.6";
            mWebview.getSettings().setUserAgentString(tempDefaultUserAgentString);
        }
        emptyOverlayView = rootView.findViewById(R.id.blank_webview_layout);
        // Without a URL nothing is loaded, and the blank overlay is shown in place of the page.
        if (webViewUrl != null) {
            emptyOverlayView.setVisibility(View.INVISIBLE);

            mWebview.loadUrl(webViewUrl);
        } else {
            emptyOverlayView.setVisibility(View.VISIBLE);
            // load blank layout
        }

        return rootView;
    }


}
