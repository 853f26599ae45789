package com.dordaro.securitycare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordaro.securitycare.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The home section: the map and the alerts as two tabs.
 */
public class HomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        ViewPager viewPager = rootView.findViewById(R.id.vp_home);
        TabLayout tabLayout = rootView.findViewById(R.id.tl_home);
        // The child fragment manager, so the tabs live and die with this section.
        viewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * MainActivity hands results here; each tab gets them, so HomeMapFragment sees the answer to
     * its location settings request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * The one-argument constructor keeps BEHAVIOR_SET_USER_VISIBLE_HINT: the pages hear
         * setUserVisibleHint when they are shown, which HomeAlertsFragment uses to refresh.
         */
        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new HomeMapFragment();
            }
            return new HomeAlertsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.home_tab_map);
            }
            return getString(R.string.home_tab_alerts);
        }
    }
}
