/*
 * Shows saved addresses as single-choice rows, each with a radio button and an overflow menu.
 * onBindViewHolder fills a row and attaches one shared click listener. A tap on the row or its
 * radio stores the tapped position in mSelectedItem, rebinds every row so only that row is
 * checked, and reports the address through AddressListener. The overflow button opens a popup
 * whose edit and delete items forward the same address. The listener is optional and can be set at
 * any time; each callback is skipped while it is null.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Address;

import java.util.ArrayList;

public class OrderSelectAddressAdapter extends RecyclerView.Adapter<OrderSelectAddressAdapter.ViewHolder> {

  static class ViewHolder extends RecyclerView.ViewHolder {
    final ImageButton mOverflowButton;
    final TextView mAddressNameTxt;
    final TextView mAddressDescTxt;
    final AppCompatRadioButton mRadioButton;

    public ViewHolder(View itemView) {
      super(itemView);
      mOverflowButton = (ImageButton) itemView.findViewById(R.id.overflow_button);
      mRadioButton = (AppCompatRadioButton) itemView.findViewById(R.id.address_radio_button);
      mAddressNameTxt = (TextView) itemView.findViewById(R.id.address_name_txt);
      mAddressDescTxt = (TextView) itemView.findViewById(R.id.address_desc_txt);
    }
  }

  public interface AddressListener {
    void onAddressSelected(Address item);
    void onAddressDeleted(Address item);
    void onAddressEdited(Address item);
  }


  /**
   * Position of the checked row, or -1 when none is checked. swapData does not reset it, so after
   * new data the check stays on whichever row holds that index.
   */
  private int mSelectedItem = -1;
  private ArrayList<Address> items;
  private Context context;
  private AddressListener addressListener;

  public OrderSelectAddressAdapter(Context context, ArrayList<Address> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(context)
        .inflate(R.layout.list_item_order_address_selection, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final int adapterPosition = holder.getAdapterPosition();
    final Address addressItem = items.get(adapterPosition);

    // Street, exterior number and detail name are passed as three arguments to the placeholder_col
    // format string to build the second text line.
    String addressDesc = context.getString(R.string.placeholder_col,
        addressItem.getStreetName(),
        addressItem.getNumExt(),
        addressItem.getColDetailName());
    holder.mAddressNameTxt.setText(addressItem.getAddressName());
    holder.mAddressDescTxt.setText(addressDesc);
    holder.mRadioButton.setChecked(adapterPosition == mSelectedItem);

    View.OnClickListener addressItemListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same listener serves the row, the radio and the overflow button, so the view id
        // decides: the overflow button opens the menu and any other view selects.
        switch (v.getId()) {
          case R.id.overflow_button: {
            OrderSelectAddressAdapter.this.showPopup(v, addressItem);
            break;
          }
          default: {
            mSelectedItem = adapterPosition;
            // Every row is rebound, not just the old and new ones, because the previous checked
            // position is not kept; each bind recomputes its radio from mSelectedItem.
            notifyItemRangeChanged(0, items.size());
            if (addressListener != null) {
              addressListener.onAddressSelected(addressItem);
            }
            break;
          }
        }
      }
    };

    holder.itemView.setOnClickListener(addressItemListener);
    holder.mRadioButton.setOnClickListener(addressItemListener);
    holder.mOverflowButton.setOnClickListener(addressItemListener);
  }

  @Override
  public int getItemCount() {
    // Returns 0 while items is null, so no row is bound before data exists.
    return items == null ? 0 : items.size();
  }

  public void swapData(ArrayList<Address> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  /**
   * Builds a fresh PopupMenu anchored to the tapped overflow button each time. Edit and delete
   * return true even when no listener is set; other ids return false, so the click is reported as
   * unhandled.
   */
  private void showPopup(View view, final Address addressItem) {
    PopupMenu popup = new PopupMenu(context, view);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.address_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_edit: {
            if (addressListener != null) {
              addressListener.onAddressEdited(addressItem);
            }
            return true;
          }
          case R.id.menu_delete: {
            if (addressListener != null) {
              addressListener.onAddressDeleted(addressItem);
            }
            return true;
          }
          default: {
            return false;
          }
        }
      }
    });
    popup.show();
  }

  public void setAddressListener(AddressListener addressListener) {
    this.addressListener = addressListener;
  }
}
