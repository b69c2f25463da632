/*
 * Hosts a ten-page setup wizard in a pager with a dots indicator and carries out the navigation
 * requests its pages send. Each page fragment calls back into nextPage, lastPage or done through
 * the SetupWizardPage interface. lastPage jumps to the setup choice page or, when given a scanned
 * QR code, to the final page. done hands that code, or null, to the SetupWizard listener set by
 * the host. The adapter also reads the stored code whenever it builds a page, so that code decides
 * the text of the final page.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.galsaro.blueiris.library.model.QRCode;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

public class SetupWizardFragment extends BaseFragment implements SetupWizardPageFragment.SetupWizardPage {

    private static final String TAG = "SetupWizardFragment";
    private CustomViewPager mPager;
    private PagerAdapter pagerAdapter;
    /**
     * Must be set through setSetupWizardListener before the final page's button is pressed,
     * because done() calls it without a null check.
     */
    private SetupWizard mSetupWizardListener;
    private SpringDotsIndicator dotsIndicator;

    private QRCode readQRCode;

    public static SetupWizardFragment newInstance() {
        return new SetupWizardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setupwizard, null);
        mPager = (CustomViewPager) rootView.findViewById(R.id.setup_wizard);
        // Hands SwipeDirection.LEFT to the pager's swipe restriction; jumps between pages
        // otherwise go through the callbacks below.
        mPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.LEFT);

        dotsIndicator = (SpringDotsIndicator) rootView.findViewById(R.id.spring_dots_indicator);

        pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(pagerAdapter);
        // Pages next to the current one stay built, so a page can exist before a QR code is known;
        // lastPage rebuilds such pages when a code arrives.
        mPager.setOffscreenPageLimit(1);
        dotsIndicator.setViewPager(mPager);
        ((BlueIrisActivity) getActivity()).changeTitle(getString(R.string.title_add_server), false);
        return rootView;
    }

    @Override
    public void nextPage() {
        Log.d(TAG, "nextPage: ");
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }
    @Override
    public void lastPage(QRCode readQRCode) {
        if (readQRCode==null){
            // No code: with 10 pages this targets position 7, which the page fragment numbers as
            // page 8, the choice between scanning and manual setup.
            mPager.setCurrentItem(mPager.getAdapter().getCount() - 3);
        }else {
            // Stored before the page change so that pages built afterwards get qrSet true, and
            // done() can pass the code on. The pages already built (the last one among them) are
            // built again for it.
            this.readQRCode = readQRCode;
            pagerAdapter.notifyDataSetChanged();
            // Position 9, which the page fragment numbers as page 10.
            mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void done(){
        // readQRCode is still null when the user reached the end through manual setup without
        // scanning.
        mSetupWizardListener.done(readQRCode);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns the fragment to display for a particular page.
        @Override
        public Fragment getItem(int position) {
            // The page fragment adds one to the position itself, and qrSet records whether a code
            // was stored when this page was built.
            SetupWizardPageFragment setupWizardPageFragment = SetupWizardPageFragment.newInstance(position, readQRCode != null);
            setupWizardPageFragment.setSetupWizardPageListener(SetupWizardFragment.this);
            return setupWizardPageFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as changed, so notifyDataSetChanged in
            // lastPage destroys and rebuilds them with the current qrSet value.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Fixed page count. lastPage's count-minus-3 and count-minus-1 targets depend on it
            // matching the ten page cases in SetupWizardPageFragment.
            return 10;
        }
    }

    public void setSetupWizardListener(SetupWizard setupWizard) {
        this.mSetupWizardListener = setupWizard;
    }

    public interface SetupWizard {
        void nextPage();
        void done(QRCode readQRCode);
    }
}
