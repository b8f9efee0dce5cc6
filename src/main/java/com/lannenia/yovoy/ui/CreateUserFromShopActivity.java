package com.lannenia.yovoy.ui;

import android.os.Bundle;

/**
 * The account form opened by a guest at checkout. Once the account exists it returns RESULT_OK;
 * the checkout re-checks the session when it resumes.
 */
public class CreateUserFromShopActivity extends CreateAccountActivity {

    @Override
    protected void onAccountCreated(Bundle result) {
        setResult(RESULT_OK);
        finish();
    }
}
