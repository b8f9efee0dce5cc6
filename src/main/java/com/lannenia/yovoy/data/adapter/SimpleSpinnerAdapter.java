/*
 * Binds a list of strings to a spinner with the given item layout, adding no behavior beyond
 * ArrayAdapter.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SimpleSpinnerAdapter extends ArrayAdapter<String> {

    public SimpleSpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
