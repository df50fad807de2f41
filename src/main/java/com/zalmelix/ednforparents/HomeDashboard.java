package com.zalmelix.ednforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Home's first screen: the children list (HomeChilds), the school's blog and its events, one tab
 * each. The "Tab" argument chooses the page shown first.
 */
public class HomeDashboard extends Fragment {

    public ViewPager viewPager;
    public TabsPagerAdapter objAdapter;
    public TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.home_dashboard, viewGroup, false);

        viewPager = view.findViewById(R.id.viewPager);
        // The one-argument adapter calls setUserVisibleHint on its pages, which HomeChilds relies
        // on to load the list and the announcements.
        objAdapter = new TabsPagerAdapter(getChildFragmentManager());
        objAdapter.addTab(new HomeChilds(), "Children");
        objAdapter.addTab(WebPage.newInstance(App.sBlog), "Blog");
        objAdapter.addTab(WebPage.newInstance(App.sEvents), "Events");
        viewPager.setAdapter(objAdapter);

        tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(getArguments() != null ? getArguments().getInt("Tab", 0) : 0);
        // Home keeps the shown page, so a fresh Dashboard and a recreated Home open on it again.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((Home) getActivity()).tab = position;
            }
        });

        return view;
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addTab(Fragment fragment, String sTitle) {
            fragments.add(fragment);
            titles.add(sTitle);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * A web page of the portal (the "Link" argument) shown inside the app.
     */
    public static class WebPage extends Fragment {

        public static WebPage newInstance(String sLink) {
            WebPage objPage = new WebPage();
            Bundle bArguments = new Bundle();
            bArguments.putString("Link", sLink);
            objPage.setArguments(bArguments);
            return objPage;
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
            WebView wvPage = new WebView(getContext());
            // Links followed on the page stay in this view instead of opening the browser.
            wvPage.setWebViewClient(new WebViewClient());
            wvPage.loadUrl(getArguments().getString("Link"));
            return wvPage;
        }
    }
}
