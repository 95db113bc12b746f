/*
 * Shows the details of one player news blurb passed in through the fragment arguments, and turns
 * its source title into a link. newInstance also installs a fragmentListener that adds child
 * fragments to player_news_layout using this fragment's containerChildManager. That manager is
 * read at click time, so it must be assigned first, which the parent's listener does when it adds
 * this fragment. Tapping the source opens a WebViewFragment through that listener.
 */
package com.zalrovik.zalrovik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.model.PlayerNewsBlurb;

public class PlayerNewsFragment extends BaseFragment {

    private GothamTextView headlineView;
    private GothamTextView timestampView;
    private GothamTextView factView;
    private GothamTextView whatItMeansView;
    private GothamTextView analysisView;
    private GothamTextView quantView;
    private GothamTextView sourceView;

    private PlayerNewsBlurb newsBlurb;
    private ScrollView scrollView;

    public static PlayerNewsFragment newInstance(PlayerNewsBlurb blurb) {
        final PlayerNewsFragment fragment = new PlayerNewsFragment();
        // Kept in the arguments, so a fragment the system recreates still has its blurb.
        Bundle args = new Bundle();
        args.putSerializable("blurb", blurb);
        fragment.setArguments(args);

        // The listener is created before the fragment has a manager, and it reads
        // containerChildManager only when invoked.
        fragment.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = fragment.containerChildManager;
                FragmentTransaction fragmentTransaction = fragment.containerChildManager.beginTransaction();
                fragmentTransaction.add(R.id.player_news_layout, baseFragment, baseFragment.toString());
                fragmentTransaction.addToBackStack(baseFragment.toString());
                fragmentTransaction.commit();
            }
        };

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The blurb is read back from the arguments set in newInstance, not from a field, so it
        // survives recreation.
        newsBlurb = (PlayerNewsBlurb) getArguments().getSerializable("blurb");

        View rootView = inflater.inflate(R.layout.fragment_player_news, container, false);

        headlineView = (GothamTextView) rootView.findViewById(R.id.player_news_headline);
        timestampView = (GothamTextView) rootView.findViewById(R.id.player_news_timestamp);
        factView = (GothamTextView) rootView.findViewById(R.id.player_news_fact);
        whatItMeansView = (GothamTextView) rootView.findViewById(R.id.player_news_what_it_means);
        analysisView = (GothamTextView) rootView.findViewById(R.id.player_news_analysis);
        quantView = (GothamTextView) rootView.findViewById(R.id.player_news_quant);
        sourceView = (GothamTextView) rootView.findViewById(R.id.player_news_source);

        headlineView.setText(newsBlurb.headline);

        factView.setText(newsBlurb.fact);

        // A non-empty author name A produces "A - " before the relative publish time. A null or
        // empty name leaves only the time.
        String byLine = (newsBlurb.authorName != null && !newsBlurb.authorName.equals("")) ? newsBlurb.authorName + " - " : "";
        timestampView.setText(byLine + Utils.getRelativeTime(newsBlurb.publishedOn));

        analysisView.setText(newsBlurb.analysis);

        quantView.setText(newsBlurb.quant);

        Gotham gotham = Gotham.getInstance(getActivity());
        whatItMeansView.setTypeface(gotham.getBoldTypeFace());

        // Without a source title, no text or link is set, and the view keeps its layout content.
        if (newsBlurb.sourceTitle != null && !newsBlurb.sourceTitle.equals("")) {

            String preSource = "Source: ";
            String source = newsBlurb.sourceTitle;

            // With "Source: " at 8 characters, indices 0 to 8 are colored gray and the rest light
            // blue and clickable. The exclusive spans do not grow if text is inserted at their
            // edges.
            Spannable sourceText = new SpannableString(preSource + source);
            sourceText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), preSource.length(), sourceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray88)), 0, preSource.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceText.setSpan(new ZalroVikClickableSpan() {
                @Override
                public void onClick(View widget) {
                    FlurryAgent.logEvent("Opened News Web Page");

                    final WebViewFragment sourceWebPage = WebViewFragment.newInstance(newsBlurb.sourceUrl);
                    sourceWebPage.setShowingChild(true);
                    sourceWebPage.toolbarTitle = "NEWS";
                    fragmentListener.onSwitchFragment(sourceWebPage);
                }

            }, preSource.length(), sourceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sourceView.setText(sourceText);
            // LinkMovementMethod is what routes taps on the text to the clickable span's onClick.
            sourceView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the fragment shows the up arrow and sets its own title. This
        // assumes the host is a TabBarActivity.
        if (isVisibleToUser) {
            final TabBarActivity activity = (TabBarActivity)getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.setToolbarTitle("PLAYER NEWS");
        }
    }


}
