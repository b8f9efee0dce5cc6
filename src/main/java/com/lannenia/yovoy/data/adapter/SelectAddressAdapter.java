/*
 * Fills a RecyclerView with a fixed first row for the user's current location, followed by one row
 * per saved Address, and reports the tapped row to a listener. Every index is offset by one:
 * getItemCount adds one to the list size, and onBindViewHolder reads items at position minus one.
 * Tapping the first row sends zero coordinates, id 0 and the my_location text. Tapping an address
 * row first parses its point string into latitude and longitude. setOnItemClickListener has to be
 * called before rows are tapped, because the click handler calls the listener directly.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Address;

import java.util.ArrayList;

public class SelectAddressAdapter extends RecyclerView.Adapter<SelectAddressAdapter.ViewHolder> {

    private Context context;
    /**
     * Saved addresses; row i on screen shows items[i - 1], because row 0 is the location entry.
     */
    private ArrayList<Address> items;
    private OnItemClickListener onItemClickListener;


    public SelectAddressAdapter(Context context, ArrayList<Address> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_address_selection, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is captured once here and reused by the click handler below, so a tap
        // refers to the item that was bound to this holder.
        final int adapterPosition = holder.getAdapterPosition();
        final String myLocation = context.getString(R.string.my_location);
        if (adapterPosition == 0) {
            holder.mIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inicio_miubicacion_img));
            holder.mAddressName.setText(myLocation);
            // Cleared because holders are recycled; without it, the description of a previous
            // address row could stay visible on the location row.
            holder.mAddressDescription.setText("");
        } else {
            holder.mIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inicio_midireccion_img));
            final Address item = (items.get(adapterPosition - 1));
            // The second line joins street name, exterior number and colDetailName through the
            // placeholder_col format string.
            final String colDesc = context.getString(R.string.placeholder_col,
                    item.getStreetName(), item.getNumExt(), item.getColDetailName());
            holder.mAddressDescription.setText(colDesc);
            holder.mAddressName.setText(item.getAddressName());
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterPosition == 0) {
                    onItemClickListener.onClickAddress(0, 0, myLocation, 0);
                } else {
                    double latitude, longitude;
                    final Address item = items.get(adapterPosition - 1);
                    final String point = item.getPoint();
                    // A null point, or one of at most one character, skips parsing and falls back
                    // to coordinates 0, 0.
                    if (point != null && point.length() > 1) {
                        try {
                            // Coordinates inside the parentheses are ordered longitude, latitude
                            int startIndex = point.indexOf("(") + 1;
                            // Ending one character short drops the closing parenthesis. Example:
                            // "P(-99.1 19.4)" gives "-99.1 19.4", which splits into longitude
                            // -99.1 and latitude 19.4. If there is no "(", the start index becomes
                            // 0.
                            int finalIndex = point.length() - 1;
                            String pointSplit = point.substring(startIndex, finalIndex);
                            String[] coorSplit = pointSplit.split(" ");
                            latitude = Double.parseDouble(coorSplit[1]);
                            longitude = Double.parseDouble(coorSplit[0]);
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            e.printStackTrace();
                            latitude = 0;
                            longitude = 0;
                        }
                    } else {
                        latitude = 0;
                        longitude = 0;
                    }
                    onItemClickListener.onClickAddress(latitude, longitude, item.getAddressName(), item.getAddressId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, which hides the location row as well. An empty list gives
        // just the location row.
        return items == null ? 0 : items.size() + 1;
    }

    /**
     * Replaces the list reference and rebinds every row; passing null empties the view entirely.
     */
    public void swapData(ArrayList<Address> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClickAddress(double lat, double lng, String name, long addressId);
    }

    /**
     * Holds the three child views, found once per inflated row, so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mIcon;
        final TextView mAddressName;
        final TextView mAddressDescription;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIcon = ((ImageView) view.findViewById(R.id.address_icon));
            mAddressName = ((TextView) view.findViewById(R.id.address_name_txt));
            mAddressDescription = ((TextView) view.findViewById(R.id.address_txt));
        }
    }
}
