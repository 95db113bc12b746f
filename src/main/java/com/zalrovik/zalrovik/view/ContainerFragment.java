/*
 * Hosts a stack of screens for one tab: a root fragment plus the screens pushed over it in this
 * fragment's child manager. newInstance gives the root a listener that hides the root and adds
 * each new screen, tagging its back-stack entry with its depth as a string. The root itself is
 * entry "1". After each back-stack change, the listener looks up the top screen by that tag and
 * calls switchingToFragment when both the container and the screen are visible to the user.
 * popCurrentFragment never pops the root.
 */
package com.zalrovik.zalrovik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrovik.zalrovik.R;

public class ContainerFragment extends BaseFragment {

    private TabBarActivity mActivity;
    /**
     * Root screen, added in onCreateView as entry "1".
     */
    private BaseFragment bFragment;
    /** Added with each view and removed with it, so only one listens at a time. */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static ContainerFragment newInstance(BaseFragment rootFragment){
        ContainerFragment fragment = new ContainerFragment();
        fragment.bFragment = rootFragment;
        fragment.bFragment.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                // Hands the child manager to the pushed screen.
                baseFragment.containerChildManager = fragment.getChildFragmentManager();
                // Tag is the depth after this push; for example, with only the root on the stack
                // (count 1), the new screen becomes "2".
                String backStateName = "" + (fragment.getChildFragmentManager().getBackStackEntryCount() + 1);
                FragmentTransaction transaction = baseFragment.containerChildManager.beginTransaction();
                transaction.hide(fragment.bFragment);
                transaction.add(R.id.container_view, baseFragment, backStateName);
                transaction.addToBackStack(backStateName);
                transaction.commit();
            }
        };
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);
        mActivity = (TabBarActivity)getActivity();
        // Adds the root only when the container is empty, so a recreated view keeps the children
        // already in the manager instead of gaining a second root.
        if(getChildFragmentManager().findFragmentById(R.id.container_view) == null){
            String backStateName = "" + (getChildFragmentManager().getBackStackEntryCount() + 1);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.container_view,bFragment,backStateName);
            // The root is back-stacked too, so a count of 1 means only the root is present.
            transaction.addToBackStack(backStateName);
            transaction.commit();
        }
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager cManager = getChildFragmentManager();
				if(cManager != null){
					int sCount = cManager.getBackStackEntryCount();
					if(sCount > 0){
						// Works because every entry's tag equals its depth, so the current count
						// names the top screen.
						BaseFragment f = (BaseFragment) cManager.findFragmentByTag("" + sCount);
						if(f != null && getUserVisibleHint()){
							if(f.getUserVisibleHint()){
								f.switchingToFragment();
							}
						}
					}
				}
			}
		});
		return rootView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so that only one listener is attached per
        // view.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    public void popCurrentFragment(){
        FragmentManager cFragmentManager = getChildFragmentManager();
        // With a count of 1 only the root remains, so nothing is popped.
        if(cFragmentManager.getBackStackEntryCount() > 1){
            cFragmentManager.popBackStack();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Notifies the screen in the container when the tab becomes the user's page while the
        // fragment is added but not yet visible.
        if(!isVisible() && isVisibleToUser && isAdded()){
            BaseFragment baseFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_view);
            if(baseFragment != null){
                baseFragment.switchingToFragment();
            }
        }
    }

    public BaseFragment getVisibleFragment(){
        BaseFragment baseFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_view);
        return baseFragment;
    }
}
