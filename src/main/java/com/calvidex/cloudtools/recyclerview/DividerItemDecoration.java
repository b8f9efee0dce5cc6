/*
 * Draws one divider line after each visible child and reserves the same amount of space for it in
 * getItemOffsets, so the line sits in a gap instead of over the next item. Both methods size the
 * line through thickness, which keeps the drawn line and the reserved gap equal. The divider
 * drawable is read once from the theme in the constructor and reused for every child on every
 * draw.
 */
package com.calvidex.cloudtools.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) after each item of a RecyclerView.
 * Orientation 1 (vertical list) draws lines under the rows, starting paddingStart pixels from the
 * left; 0 (horizontal list) draws lines to the right of the items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation other than 1 takes the horizontal branch, not only 0.
     */
    private static final int VERTICAL = 1;

    private final Drawable mDivider;
    private final int mOrientation;
    private final float mPaddingStart;

    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, 0);
    }

    public DividerItemDecoration(Context context, int orientation, float paddingStart) {
        // A theme without listDivider leaves mDivider null, which makes onDraw draw nothing and
        // getItemOffsets reserve no space.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        // The drawable has already been taken out, so the array can be handed back to the system
        // here.
        a.recycle();
        mOrientation = orientation;
        mPaddingStart = paddingStart;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == VERTICAL) {
                int left = parent.getPaddingLeft() + (int) mPaddingStart;
                int right = parent.getWidth() - parent.getPaddingRight();
                // Adding the translation keeps the line attached to its item while the item is
                // animated; without it the line would stay at the resting position.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                mDivider.setBounds(left, top, right, top + thickness(mDivider.getIntrinsicHeight()));
            } else {
                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                // Same placement as the vertical case, on the right edge: right plus margin plus
                // horizontal translation.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                mDivider.setBounds(left, top, left + thickness(mDivider.getIntrinsicWidth()), bottom);
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL) {
            // Reserves exactly the line thickness under each item; onDraw places the line at the
            // child's bottom edge, which is the top of this gap.
            outRect.set(0, 0, 0, thickness(mDivider.getIntrinsicHeight()));
        } else {
            outRect.set(0, 0, thickness(mDivider.getIntrinsicWidth()), 0);
        }
    }

    /**
     * A drawable without an intrinsic size (-1, e.g. a plain colour) is drawn one pixel thick.
     */
    private static int thickness(int intrinsic) {
        return intrinsic > 0 ? intrinsic : 1;
    }
}
