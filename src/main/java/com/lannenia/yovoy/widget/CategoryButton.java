/*
 * Keeps a checked flag that onCreateDrawableState merges into the view's state, so the background
 * selector redraws on setChecked. It also paints an optional label over the image in onDraw.
 */
package com.lannenia.yovoy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Category icon that can be checked (its background selector then shows the checked state) and
 * can draw a text label along its bottom edge.
 */
public class CategoryButton extends AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final float LABEL_TEXT_SIZE_SP = 11;

    private boolean mChecked;
    private CharSequence mText;
    private final Paint mTextPaint;

    public CategoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The size in sp is converted with scaledDensity, so the label follows the user's font
        // size setting.
        mTextPaint.setTextSize(LABEL_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The label is painted in onDraw rather than held by a TextView, so a redraw must be requested
     * here.
     */
    public void setText(CharSequence text) {
        mText = text;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change rebuilds the drawable state.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked; mergeDrawableStates writes into this array
        // and needs the room.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText != null && mText.length() > 0) {
            // The baseline is lifted by the descent so descenders end at the bottom padding rather
            // than below it.
            float y = getHeight() - getPaddingBottom() - mTextPaint.descent();
            canvas.drawText(mText.toString(), getWidth() / 2f, y, mTextPaint);
        }
    }
}
