/*
 * Shows the terms of service with an accept checkbox and no up arrow. Checking the box records
 * acceptance through NetworkOperations.setReadTermsService, opens WelcomeActivity and closes this
 * screen. Unchecking does nothing.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.lannenia.yovoy.BaseActivity;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkOperations;

/**
 * Activity used to display the terms of service and let the user accept them
 */
public class ToSRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_service_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        setSupportActionBar(toolbar);
        // No up navigation is offered from this screen; the checkbox is the only way forward.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(null);

        setTitle(R.string.terms_service);

        AppCompatCheckBox checkTermsService = (AppCompatCheckBox) findViewById(R.id.check_accept_terms_conditions);
        checkTermsService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // finish only schedules the close, so the flag is still saved and
                    // WelcomeActivity still starts.
                    finish();
                    // Saved before WelcomeActivity starts, because that screen checks it in
                    // onCreate and sends the user back here while it is unset.
                    NetworkOperations.setReadTermsService(true, ToSRegisterActivity.this);
                    Intent intentStart = new Intent();
                    intentStart.setClass(ToSRegisterActivity.this, WelcomeActivity.class);
                    startActivity(intentStart);
                }
            }
        });
    }
}
