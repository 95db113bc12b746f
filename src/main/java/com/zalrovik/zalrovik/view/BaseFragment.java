/*
 * A base class for fragments that turns on an options menu showing only menu_base, copies its
 * toolbarTitle to the hosting TabBarActivity when switched to, and fades a progress overlay in or
 * out. Subclasses must set progressBarHolder before calling the loading methods and should set
 * toolbarTitle before switchingToFragment; the child flag and the listener are state kept for
 * subclasses.
 */
package com.zalrovik.zalrovik.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.zalrovik.zalrovik.R;

public class BaseFragment extends Fragment {

    protected int loggedInUserId;
    protected FrameLayout progressBarHolder;
    protected FragmentManager containerChildManager;
    protected BaseFragmentListener fragmentListener;
    protected String toolbarTitle;

    private boolean showingChildFragment;

    protected boolean showingChild() {
        return showingChildFragment;
    }

    protected void setShowingChild(boolean showing) {
        this.showingChildFragment = showing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or by another fragment, so only
        // menu_base's items remain.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_base, menu);
    }

    public void switchingToFragment(){
        // The host activity must be a TabBarActivity, or this cast throws ClassCastException.
        TabBarActivity activity = (TabBarActivity) getActivity();
        activity.setToolbarTitle(toolbarTitle);
    }

    protected void showLoadingIndicator(){
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        // Both fades last 200 ms; visibility changes at once, and the animation only affects how
        // the overlay is drawn.
        inAnimation.setDuration(200);
        progressBarHolder.setAnimation(inAnimation);
        progressBarHolder.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingIndictator(){
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(200);
        progressBarHolder.setAnimation(outAnimation);
        progressBarHolder.setVisibility(View.GONE);
    }

    /**
     * A callback that is handed the BaseFragment to switch to.
     */
    public interface BaseFragmentListener {
        void onSwitchFragment(BaseFragment fragment);
    }
}
