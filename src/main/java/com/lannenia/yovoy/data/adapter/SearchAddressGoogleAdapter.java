/*
 * Shows a list of Place items as rows of name and address. swapData replaces the whole list and
 * redraws it. Each bound row gets a click handler that passes its place to the listener, if one is
 * set.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Place;

import java.util.ArrayList;

/**
 * One row per place found by the text search: its name above its address. A click reports the
 * place to the listener.
 */
public class SearchAddressGoogleAdapter extends RecyclerView.Adapter<SearchAddressGoogleAdapter.ViewHolder> {

    /**
     * Null until swapData is first called; getItemCount counts null as zero rows, so no row is
     * bound before then.
     */
    private ArrayList<Place> items;
    private OnItemClickListener onItemClickListener;

    /**
     * The rows are inflated with the parent's context; the list starts empty.
     */
    public SearchAddressGoogleAdapter(Context context) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_search_address_google, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The place is captured as final, so a later click reports the place this row showed when
        // it was bound.
        final Place item = items.get(holder.getAdapterPosition());
        holder.mPlaceName.setText(item.getPlaceName());
        holder.mAddress.setText(item.getAddress());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still gets the
                // click; with none set, the click does nothing.
                if (onItemClickListener != null) {
                    onItemClickListener.onClickGoogleAddress(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void swapData(ArrayList<Place> items) {
        // The list is kept by reference, not copied; notifyDataSetChanged rebinds every visible
        // row, and null shows no rows.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClickGoogleAddress(Place place);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mPlaceName;
        final TextView mAddress;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The text views are looked up once per row here, so binding only sets their text.
            mPlaceName = ((TextView) view.findViewById(R.id.address_name_txt));
            mAddress = ((TextView) view.findViewById(R.id.address_txt));
        }
    }
}
