/*
 * Shows past orders as rows with status, address name and detail, formatted date, client name and
 * client logo. The adapter owns its list: the list starts empty, and swapData copies new orders
 * into it and then rebinds everything. A row tap reports its position through
 * ItemTouchHelperAdapter, and getItemAtPosition lets the receiver turn that position back into the
 * PastOrder. The logo is fetched with Picasso into the row's image view, and a bundled drawable is
 * shown when loading fails.
 */
package com.lannenia.yovoy.data.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.PastOrder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PastOrderAdapter extends RecyclerView.Adapter<PastOrderAdapter.ViewHolder> {

  static class ViewHolder extends RecyclerView.ViewHolder {
    final AppCompatTextView tvOrderStatus;
    final AppCompatTextView tvAddressName;
    final AppCompatTextView tvAddressDescription;
    final AppCompatTextView tvOrderDate;
    final AppCompatTextView tvClientName;
    final AppCompatImageView ivClientLogo;
    final View mView;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      tvOrderDate = (AppCompatTextView) view.findViewById(R.id.tv_order_date);
      tvOrderStatus = (AppCompatTextView) view.findViewById(R.id.tv_order_status);
      tvAddressName = (AppCompatTextView) view.findViewById(R.id.tv_order_address_name);
      tvAddressDescription = (AppCompatTextView) view.findViewById(R.id.tv_order_address_detail);
      tvClientName = (AppCompatTextView) view.findViewById(R.id.tv_client_name);
      ivClientLogo = (AppCompatImageView) view.findViewById(R.id.iv_client_logo);
    }
  }
  /**
   * Despite its name this is a click callback; it receives the list position of the tapped row.
   */
  public interface ItemTouchHelperAdapter {
    void onItemClicked(int position);
  }

  private ArrayList<PastOrder> pastOrderArrayList;
  private ItemTouchHelperAdapter itemTouchHelperAdapter;

  public PastOrderAdapter() {
    pastOrderArrayList = new ArrayList<>();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_past_order, parent, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // currentPosition is captured at bind time and used by the click listener, so a tap reports
    // the position the row had when it was last bound.
    final int currentPosition = holder.getAdapterPosition();
    final PastOrder pastOrder = pastOrderArrayList.get(currentPosition);
    String status = pastOrder.getStatus();
    String addressName = pastOrder.getAddressName();
    String addressDetail = pastOrder.getAddressDetail();
    String orderDate = pastOrder.getDateFormatted();
    String clientName = pastOrder.getClientName();
    String clientLogo = pastOrder.getClientLogo();

    holder.tvOrderStatus.setText(status);
    holder.tvAddressName.setText(addressName);
    holder.tvAddressDescription.setText(addressDetail);
    holder.tvOrderDate.setText(orderDate);
    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is optional; taps are ignored until setOnItemClickListener has been called.
        if (itemTouchHelperAdapter != null) {
          itemTouchHelperAdapter.onItemClicked(currentPosition);
        }
      }
    });
    holder.tvClientName.setText(clientName);
    // Picasso takes its context from the image view and loads asynchronously; when the load fails,
    // the error drawable is shown instead.
    Picasso.with(holder.ivClientLogo.getContext())
        .load(clientLogo)
        .error(R.drawable.menu_mispedidos_oxxo_img) // OXXO image
        .into(holder.ivClientLogo);
  }

  public void setOnItemClickListener(ItemTouchHelperAdapter listener) {
    this.itemTouchHelperAdapter = listener;
  }

  @Override
  public int getItemCount() {
    return pastOrderArrayList == null ? 0 : pastOrderArrayList.size();
  }

  public PastOrder getItemAtPosition(int position){
    return pastOrderArrayList.get(position);
  }

  /**
   * The contents are copied into the adapter's own list rather than adopting the caller's list, so
   * later changes to newData do not reach the adapter.
   */
  public void swapData(@NonNull ArrayList<PastOrder> newData) {
    if (pastOrderArrayList != null) {
      pastOrderArrayList.clear();
      pastOrderArrayList.addAll(newData);
    } else {
      pastOrderArrayList = new ArrayList<>();
    }
    notifyDataSetChanged();
  }
}
