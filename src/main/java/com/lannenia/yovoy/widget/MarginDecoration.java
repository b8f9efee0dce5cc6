/*
 * Sets a fixed inset around each RecyclerView item, converted from dp once in the constructor.
 */
package com.lannenia.yovoy.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lannenia.yovoy.util.Utils;

/**
 * Leaves the same small margin (4dp) on every side of each item.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public MarginDecoration(Context context) {
        mMargin = Utils.dpToPx(4, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add the margin, so the gap between two items is 8dp while the
        // list edges get 4dp.
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
