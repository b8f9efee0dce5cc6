package com.lannenia.yovoy;

import android.app.Activity;

import com.lannenia.yovoy.ui.WelcomeActivity;

import org.junit.Test;

/**
 * Not a test: the README's start command. Starts the launcher activity under Robolectric with the
 * backend stand-in running and prints what the screen holds.
 */
public class StartApp extends AppHarness {

    @Test
    public void start() {
        Activity welcome = launch(WelcomeActivity.class);
        System.out.println("== " + welcome.getClass().getSimpleName() + " (backend " + SERVER.apiUrl() + ")");
        for (String text : texts(welcome.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
