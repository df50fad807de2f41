/*
 * Shows one child's header and a two-page pager with father and mother profile tabs, and each page
 * receives the same Child through its arguments. onCreateView reads the Child, fills the
 * collapsing header, registers the two tab fragments in TabsPagerAdapter and gives every tab a
 * custom view with a title and an icon. onActivityResult sets a RevisionRequest flag in the
 * father's or mother's JSON stored on that Child, then asks the pager to refresh.
 */
package com.zalmelix.ednforparents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentParents extends Fragment
{
    /**
     * Set from the "Child" argument in onCreateView; TabsPagerAdapter passes this field to each
     * page, and onActivityResult updates its father and mother info.
     */
    public Child objChild;
    public ViewPager viewPager;
    public TabsPagerAdapter objAdapter;
    public TabLayout tabLayout;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // viewPager is assigned in onCreateView, which the fragment lifecycle runs before
        // onResume.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance )
    {
        View view = layoutInflater.inflate(R.layout.student_parents, viewGroup, false);

        // The arguments must carry a Serializable Child under "Child", or this line fails before
        // any view is filled.
        objChild = (Child) getArguments().getSerializable("Child");

        //Child Info
        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.ctLayout);
        // Stays a single space until the offset listener below shows the name once the bar has
        // collapsed by 5 px or more.
        collapsingToolbar.setTitle(" ");

        AppBarLayout objAppBarLayout = view.findViewById(R.id.abLayout);
        objAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean titleShown = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (totalScrollRange == -1)
                {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                if (verticalOffset <= -5)
                {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleShown = true;
                }
                else if (titleShown)
                {
                    collapsingToolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        TextView tvStudentName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        TextView tvStudentRegNo = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClassSection= collapsingToolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Keyed by the picture URL, so the same URL reuses Glide's cached image; any sGender other
        // than "Male" gets the female placeholder.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder( objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student )
                .dontAnimate()
                .into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture));

        // One colour per status goes to the separator, the picture border and the collapsed scrim;
        // statuses not listed get the last branch's colour.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        //Tabs
        viewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        objAdapter = new TabsPagerAdapter(getChildFragmentManager());
        // Tab order is fixed here: position 0 is the father page and position 1 is the mother
        // page.
        objAdapter.addTab(new StudentParentsFather(), "Father Profile", R.drawable.tab_parents_father);
        objAdapter.addTab(new StudentParentsMother(), "Mother Profile", R.drawable.tab_parents_mother);
        viewPager.setAdapter(objAdapter);
        // A limit equal to the page count (2) keeps both pages alive while the other one is shown.
        viewPager.setOffscreenPageLimit(objAdapter.getCount());

        tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        //CustomView for tabs
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            // setupWithViewPager builds one tab per page from getPageTitle, so the custom views
            // have to be set after that call.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(objAdapter.createTabView(i));
        }

        viewPager.setCurrentItem(0);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only PROFILE_REVISION_REQUEST is handled.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == App.PROFILE_REVISION_REQUEST)
            {
                // The returning activity must put both the RevisionRequest and Type extras,
                // because the lines below call equalsIgnoreCase on them directly.
                String sRevisionRequest = intent.getStringExtra("RevisionRequest");
                String sSource = intent.getStringExtra("Type");

                if(sRevisionRequest.equalsIgnoreCase("Y"))
                {
                    try
                    {
                        // Type "M" edits sMotherInfo and any other value edits sFatherInfo. The
                        // father JSON is parsed first in every case, and any parse failure is
                        // dropped silently, leaving both strings unchanged.
                        JSONObject jObject = new JSONObject(objChild.sFatherInfo);

                        if(sSource.equalsIgnoreCase("M"))
                            jObject = new JSONObject(objChild.sMotherInfo);

                        jObject.put("RevisionRequest","Y");

                        if(sSource.equalsIgnoreCase("M"))
                            objChild.sMotherInfo = jObject.toString();
                        else
                            objChild.sFatherInfo = jObject.toString();
                    } catch( Exception ex ){}
                    // Runs even when the JSON update above failed.
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps fragments, titles and icon ids in three parallel lists that addTab fills together, so
     * one position indexes the same tab in each list.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public final List<Integer> iconResIds = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addTab(Fragment fragment, String sTitle, int iIcon) {
            fragments.add(fragment);
            titles.add(sTitle);
            iconResIds.add(iIcon);
        }

        public View createTabView(int position)
        {
            // Inflated without a parent because TabLayout adopts it as the tab's custom view;
            // getContext() is the enclosing fragment's context.
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab, null);
            TextView txtTitle = tabView.findViewById(R.id.tvTitle);
            ImageView imgIcon = tabView.findViewById(R.id.ivIcon);

            txtTitle.setText(titles.get(position));
            imgIcon.setImageResource(iconResIds.get(position));

            return tabView;
        }

        @Override
        public Fragment getItem(int i)
        {
            // Re-attaches objChild as the arguments whenever the pager asks for this page, so the
            // page gets the fragment's current Child.
            Fragment objFragment = fragments.get(i);
            Bundle bArguments = new Bundle();
            bArguments.putSerializable("Child", objChild);
            objFragment.setArguments(bArguments);

            return objFragment;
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

}
