package com.lannenia.yovoy.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support SearchView under the app's widget package, as the layouts name it. The query
 * listener (SearchView.OnQueryTextListener), setQuery and clearFocus are the support ones.
 */
public class SearchView extends android.support.v7.widget.SearchView {

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
