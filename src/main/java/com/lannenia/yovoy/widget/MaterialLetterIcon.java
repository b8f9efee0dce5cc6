/*
 * Draws a filled circle sized to the view and centres the letter set by setLetter inside it,
 * scaling the letter with the circle.
 */
package com.lannenia.yovoy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lannenia.yovoy.R;

import java.util.Locale;

/**
 * Round icon showing the first letter of a text, upper-cased, in white on the accent colour.
 */
public class MaterialLetterIcon extends View {

    private final Paint mCirclePaint;
    private final Paint mLetterPaint;
    private String mLetter = "";

    public MaterialLetterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(ContextCompat.getColor(context, R.color.color_accent));
        mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLetterPaint.setColor(Color.WHITE);
        mLetterPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Only the first character of text is shown; null or empty text shows the circle alone.
     */
    public void setLetter(String text) {
        // Trimming first means " ana" shows "A" rather than a blank; the default locale decides
        // the upper case.
        mLetter = (text == null || text.trim().isEmpty())
                ? "" : text.trim().substring(0, 1).toUpperCase(Locale.getDefault());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side keeps the circle inside the view: 48 by 40 px gives radius 20.
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, mCirclePaint);

        if (!mLetter.isEmpty()) {
            // The text size equals the radius, so the letter scales with the view.
            mLetterPaint.setTextSize(radius);
            // ascent is negative and descent positive, so subtracting their mean centres the glyph
            // box on cy; ascent -15 and descent 4 put the baseline 5.5 px below cy.
            float baseline = cy - (mLetterPaint.ascent() + mLetterPaint.descent()) / 2f;
            canvas.drawText(mLetter, cx, baseline, mLetterPaint);
        }
    }
}
