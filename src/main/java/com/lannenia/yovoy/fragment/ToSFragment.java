/*
 * Shows a static screen by inflating the fragment_tos layout; it takes no arguments, holds no
 * state and registers no listeners.
 */
package com.lannenia.yovoy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;

public class ToSFragment extends Fragment {

    public ToSFragment() {

    }

    public static ToSFragment newInstance() {
        return new ToSFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tos, container, false);
    }
}
