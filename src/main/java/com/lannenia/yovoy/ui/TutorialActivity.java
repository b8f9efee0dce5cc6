/*
 * Steps through tutorial images on a single button. Each tap replaces the button's background with
 * the next drawable, and the eighth tap closes the screen. The first image comes from the layout.
 */
package com.lannenia.yovoy.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.lannenia.yovoy.R;

/**
 * Activity used to display the tutorial images
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Counts taps starting at 1. Tap n applies case n and then advances, so taps 1 to 7 change the
     * image and tap 8 finishes.
     */
    int mTutorialStep = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
        btnTutorial.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (mTutorialStep) {
            case 1:
                v.setBackgroundResource(R.drawable.dos);
                break;
            case 2:
                v.setBackgroundResource(R.drawable.cinco);
                break;
            case 3:
                v.setBackgroundResource(R.drawable.tres);
                break;
            case 4:
                v.setBackgroundResource(R.drawable.uno);
                break;
            case 5:
                v.setBackgroundResource(R.drawable.seis);
                break;
            case 6:
                v.setBackgroundResource(R.drawable.siete);
                break;
            case 7:
                v.setBackgroundResource(R.drawable.ocho);
                break;
            case 8:
                finish();
                break;
        }

        // Incremented after the switch, so the value always holds the number of the next tap.
        mTutorialStep++;
    }
}
