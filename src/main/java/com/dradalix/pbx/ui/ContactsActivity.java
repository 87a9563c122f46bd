package com.dradalix.pbx.ui;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.contactSegments.CompanyContactsFragment;
import com.dradalix.pbx.ui.contactSegments.PhoneContactsFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.Pjsua2Manager;

/**
 * Two tabs: company contacts at position 0 and phone contacts at 1. The search box filters
 * whichever tab is showing.
 */
public class ContactsActivity extends AppCompatActivity {
    public static final String TAG = "ContactsActivity";

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private PhoneContactsFragment phoneContactsFragment;
    private CompanyContactsFragment companyContactsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().setCurrentActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_list_menu, menu);

        // Get the searchManager and set the SearchableInfo.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query is passed on as null.
                query = TextUtils.isEmpty(query) ? null : query;

                // The phone fragment is used only on tab 1 and only once it exists. Every other
                // case goes to the company fragment, which the pager has set up by then.
                if (phoneContactsFragment != null && mViewPager.getCurrentItem() == 1) {
                    phoneContactsFragment.refreshSearch(query);
                } else {
                    companyContactsFragment.refreshSearch(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Records the last position getItem built, not the page on screen. The pager builds
         * neighbouring pages early, so this can differ from getCurrentItem().
         */
        public int currentPosition = -1;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls getItem only when it holds no fragment for a position.
         * Caching the fragments in the activity fields is what lets the search listener reach
         * them. Fragments restored after recreation do not pass through here, so instantiateItem
         * sets the fields too.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                currentPosition = position;
                if (companyContactsFragment == null) {
                    companyContactsFragment = CompanyContactsFragment.newInstance();
                }
                return companyContactsFragment;
            } else {
                currentPosition = position;
                if (phoneContactsFragment == null) {
                    phoneContactsFragment = PhoneContactsFragment.newInstance();
                }

                return phoneContactsFragment;

            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                companyContactsFragment = (CompanyContactsFragment) fragment;
            } else {
                phoneContactsFragment = (PhoneContactsFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                // The company tab is titled with the company name from Pjsua2Manager.
                case 0: return Pjsua2Manager.getInstance().getCompanyName();
                case 1: return "Phone";
            }

            // getCount() is 2, so positions other than 0 and 1 do not occur.
            return null;
        }
    }
}
