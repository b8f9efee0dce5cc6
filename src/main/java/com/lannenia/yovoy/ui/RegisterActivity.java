/*
 * Runs a step-by-step sign-up screen. The info form is shown first, and each onNextStep callback
 * from it adds the next step fragment on top in the same container. A three-page ViewPager of
 * blank pages serves only as a step counter, and its ink indicator shows progress. The pager's
 * current item decides which step comes next. Values read from the launching intent (names,
 * gender, email, coordinates, client types and the first phone) seed the info form and are passed
 * on to the address step, the code step or MainActivity.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lannenia.yovoy.BaseActivity;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.fragment.BlankFragment;
import com.lannenia.yovoy.fragment.RegisterUserAddressFragment;
import com.lannenia.yovoy.fragment.RegisterUserCodeFragment;
import com.lannenia.yovoy.fragment.RegisterUserInfoFragment;
import com.lannenia.yovoy.network.NetworkUtils;
import com.viewpagerindicator.InkPageIndicator;

import java.util.ArrayList;

public class RegisterActivity extends BaseActivity implements RegisterUserInfoFragment.OnRegisterNextListener {
    private static final String FRAG_TAG_REGISTER = "register_user_data_fragment";
    private static final String FRAG_TAG_REGISTER_CODE = "register_user_code";
    private static final String FRAG_TAG_REGISTER_ADDRESS = "register_user_address_fragment";
    /**
     * Client type ids from the launching intent, passed unchanged to the code step or to
     * MainActivity; stays null when there are no extras.
     */
    private ArrayList<Integer> clientsTypeArrayList;

    /**
     * Number of the first phone in the intent's phone list; stays null when the list is empty or
     * no extras arrived, and goes to the info form as it is.
     */
    private String phoneNumber;
    /**
     * The empty strings and the gender of -1 are what the info form receives when the intent
     * carries no extras.
     */
    private String name = "";
    private String lastName = "";
    private int gender = -1;
    private String email;
    /**
     * Coordinates from the intent, 0 when absent; forwarded to the address step, the code step or
     * MainActivity.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            name = extras.getString("first_name", "");
            lastName = extras.getString("last_name", "");
            gender = extras.getInt("sex", -1);
            email = extras.getString("email", "");

            latitude = extras.getDouble("latitude", 0);
            longitude = extras.getDouble("longitude", 0);

            clientsTypeArrayList = extras.getIntegerArrayList("client_type_list");
            ArrayList<Phone> phoneArrayList = (ArrayList<Phone>) extras.get("phones");

            // Only the first phone is used; any others in the list are ignored.
            if (phoneArrayList.size() > 0) {
                Phone phone = phoneArrayList.get(0);
                phoneNumber = phone.getPhoneNumber();
            }
        }

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        if(null != mViewPager) {
            // Every page is blank, so the pager shows no content of its own; its page index is
            // what records which step is on screen.
            HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(helpPagerAdapter);

            InkPageIndicator mIndicator = (InkPageIndicator) findViewById(R.id.indicator);
            if(null != mIndicator) {
                mIndicator.setViewPager(mViewPager);
            }
        }

        setTitle(R.string.register_title);

        // The first step is always the info form. Later steps are added on top of it in the same
        // container and do not replace it. A recreated activity gets its steps back from the
        // fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            RegisterUserInfoFragment registerUserInfoFragment = RegisterUserInfoFragment.newInstance(phoneNumber, email, name, lastName, gender);

            ft.add(R.id.internal_fragment, registerUserInfoFragment, FRAG_TAG_REGISTER);

            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The up arrow closes the whole flow rather than going back one step.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Called by the info form when a step is done. On page 0 the info form is showing, so the
     * address step is added and the pager moves to 1. On page 1 a validated code goes straight to
     * MainActivity; otherwise the code step is added and the pager moves to 2. On page 2 nothing
     * happens.
     */
    @Override
    public void onNextStep() {
        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        if(null != mViewPager) {
            int currentItem = mViewPager.getCurrentItem();
            switch (currentItem) {
                case 0:
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    RegisterUserAddressFragment registerUserAddressFragment = RegisterUserAddressFragment.newInstance(latitude, longitude);

                    ft.add(R.id.internal_fragment, registerUserAddressFragment, FRAG_TAG_REGISTER_ADDRESS);
                    mViewPager.setCurrentItem(1);
                    ft.commit();

                    break;
                case 1:

                    if (NetworkUtils.isCodeValidated(this)) {
                        Intent intent = new Intent(this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putDouble("latitude", latitude);
                        bundle.putDouble("longitude", longitude);
                        bundle.putIntegerArrayList("client_type_list", clientsTypeArrayList);
                        intent.putExtras(bundle);
                        // This screen is not finished here, so going back from MainActivity
                        // returns to the registration steps.
                        startActivity(intent);
                    } else {
                        // ft was declared in case 0 but is in scope for the whole switch, so it is
                        // assigned a fresh transaction here.
                        ft = getSupportFragmentManager().beginTransaction();
                        RegisterUserCodeFragment registerUserCodeFragment = RegisterUserCodeFragment.newInstance(latitude, longitude, clientsTypeArrayList);

                        ft.add(R.id.internal_fragment, registerUserCodeFragment, FRAG_TAG_REGISTER_CODE);
                        mViewPager.setCurrentItem(2);
                        ft.commit();
                    }
                    break;
            }
        }
    }

    /**
     * Supplies one empty page per step: info, address and code. The count must stay above the
     * highest index passed to setCurrentItem, which is 2.
     */
    public static class HelpPagerAdapter extends FragmentStatePagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BlankFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
