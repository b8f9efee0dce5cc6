/*
 * Spinner adapter for plain strings that inflates the platform's simple spinner item layout and
 * restyles each row's TextView with a light Helvetica typeface from assets, a dark gray color from
 * resources and 16sp text. The typeface and color are resolved once in the constructor and reused
 * by every row, and the closed view and the drop-down rows get identical styling.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannenia.yovoy.R;

import java.util.List;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class BaseArrayAdapter extends ArrayAdapter<String> {

    private final int mTextColor;
    private final Typeface mTypeface;

    /**
     * Color and typeface are looked up here once, so building each row only applies stored values.
     */
    public BaseArrayAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        mTextColor = ContextCompat.getColor(context, R.color.oxxo_dark_gray_color);
        mTypeface = TypefaceUtils.load(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        // The cast holds because the root of the platform's simple_spinner_item layout is a
        // TextView.
        final TextView tv = (TextView) view;

        tv.setTypeface(mTypeface);
        tv.setTextColor(mTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Gets the same font, color and size as the drop-down rows, so the closed spinner matches
        // the open list.
        final View view = super.getDropDownView(position, convertView, parent);
        final TextView tv = (TextView) view;

        tv.setTypeface(mTypeface);
        tv.setTextColor(mTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        return view;
    }
}
