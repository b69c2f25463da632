/*
 * Shows a three-page swipeable log screen whose pages are kept in step with action-bar tabs.
 * onCreateView builds the pager adapter, switches the action bar to tab mode and adds one tab per
 * page. The page-change listener selects the matching tab, and the tab listener moves the pager,
 * so either control drives the other. Menu items refresh or clear the page on screen through
 * DataFragmentInterface. onDestroy removes the tabs and restores standard navigation, undoing what
 * onCreateView set up.
 */
package com.galsaro.blueiris.library;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fima.cardsui.views.CardUI;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class SwipeyLogListFragment extends BaseFragment{
	
	ViewPager mViewPager;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	
	/**
	 * Contract each page must meet: the options menu casts the current page to this type, so
	 * refresh backs the refresh item and AYS backs the clear-all item.
	 */
	public static interface DataFragmentInterface {
		public void refresh();
		public void AYS();
	}
	
	/**
	 * Keeps one fragment per position 0 to 2, so repeated getItem calls return the same instance.
	 */
	public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Cached pages are created lazily by getItem and reused afterwards. Each one gets a tabno
		 * argument equal to its position.
		 */
		private LogListFragment logFragment;
		private LogListFragment userFragment;
		private LogListFragment deviceFragment;
		
	    public AppSectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int i) {
	        Fragment fragment;
	        Log.d("V1","Fragment getItem "+i);
	        Bundle args;
	        switch (i){
	        case 0:
	        	if(logFragment == null){
		        	logFragment = new LogListFragment();	        	
		        	args = new Bundle();
		        	args.putInt("tabno", i);
		        	logFragment.setArguments(args);
	        	}
	        	fragment = logFragment;
	        	break;
	        case 1:
	        	if(userFragment == null){
	        		userFragment = new LogListFragment();
		        	args = new Bundle();
		        	args.putInt("tabno", i);
		        	userFragment.setArguments(args);
	        	}
	        	fragment = userFragment;
	        	break;
	        case 2:
	        	if(deviceFragment == null){
		        	deviceFragment = new LogListFragment();
		        	args = new Bundle();
		        	args.putInt("tabno", i);
		        	deviceFragment.setArguments(args);
	        	}
	        	fragment = deviceFragment;
	        	break;
	        // A position outside 0 to 2 gets a fresh, uncached page on every call, with the same
	        // tabno argument.
	        default:
	        	fragment = new LogListFragment();
	        	args = new Bundle();
	        	args.putInt("tabno", i);
	        	fragment.setArguments(args);
	        }
	        
	        
	        
	        return fragment;
	    }

	    @Override
	    public int getCount() {
	        // Fixed at three, which matches the three cached fields, the three titles and the
	        // number of tabs onCreateView adds.
	        return 3;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// Any position other than 0 or 1 is titled Devices.
	    	return position == 0 ? "Logs" : position == 1 ? "Users" : "Devices";
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("V1","destorying swipey log");
		
		// Must run while the activity is still attached; otherwise the tab bar set up in
		// onCreateView would stay on the next screen.
		ActionBar actionBar = ((BlueIrisActivity) getActivity()).getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        
	}
	
	@Override
	public void onResume() {
		((BlueIrisActivity) getActivity()).changeTitle("Log", false);
		super.onResume();
	}
	
	CardUI mCardView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_logs, null);
		
		if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
			((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(application.getBackgroundColor()));
		}
		
		// Pages are held by the activity's fragment manager rather than a child manager.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getActivity().getSupportFragmentManager());
		
		final ActionBar actionBar = ((BlueIrisActivity) getActivity()).getSupportActionBar();
        // Tabs added below are shown in the action bar only in this navigation mode.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
        	@Override
        	public void onPageSelected(int position) {
        		// Keeps the tab bar on the page reached by swiping; for example, swiping to page 2
        		// selects the Devices tab.
        		actionBar.setSelectedNavigationItem(position);
        		
        		// If a user settings screen tagged user_settings is open on top, swiping to
        		// another page closes it through a back press.
        		UserSettingsFragment myFragment = (UserSettingsFragment)getActivity().
                        getSupportFragmentManager().findFragmentByTag("user_settings");
                if (myFragment != null) {
                	getActivity().onBackPressed();
                }
        		
        	}
        });
        
       
        Log.d("V1","adapter count = "+mAppSectionsPagerAdapter.getCount());
        
        // Adds one tab per page in the same order, so tab position i maps to pager position i,
        // which mTabListener relies on.
        for(int i=0;i<mAppSectionsPagerAdapter.getCount();i++){        	
        	actionBar.addTab(actionBar.newTab().setText(mAppSectionsPagerAdapter.getPageTitle(i)).setTabListener(new mTabListener()));
        }
        
        if(getActivity() instanceof BlueIrisActivity){
        	BlueIrisActivity bia = (BlueIrisActivity)getActivity();
			bia.showMenu();
		}
        
        // Needed so that this fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
        
      

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 0 is refresh and id 1 is clear all; onOptionsItemSelected switches on these ids.
		MenuItem myItem = menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.refresh));
		MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem clearItem = menu.add(Menu.NONE, 1, 1, getString(R.string.clear_all));
		MenuItemCompat.setShowAsAction(clearItem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the sliding menu only while sliding is enabled.
			if(((SlidingFragmentActivity)getActivity()).getSlidingMenu().isSlidingEnabled()) ((SlidingFragmentActivity)getActivity()).toggle();
			break;
			
		case 0:
			// The cast requires every page to implement DataFragmentInterface. instantiateItem
			// returns the page the pager holds, also one it restored after the activity was
			// recreated, so the call reaches the current page.
			DataFragmentInterface myInt = (DataFragmentInterface)mAppSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
			myInt.refresh();
			break;
			
		case 1:
			// Uses the same lookup of the current page as the refresh case, but calls AYS on it.
			DataFragmentInterface myInt2 = (DataFragmentInterface)mAppSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
			myInt2.AYS();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Maps a tab selection to the pager page at the same position. Reselecting or leaving a tab
	 * needs no action, because the pager already shows the right page.
	 */
	public class mTabListener implements ActionBar.TabListener{

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
               
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
               
        }
	
    }


}
