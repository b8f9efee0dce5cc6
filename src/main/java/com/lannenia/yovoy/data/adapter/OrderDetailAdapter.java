/*
 * Read-only list of the products in an order, one row per ProductShop showing its name, picture,
 * piece count and price. Each bind reads the product at the holder's position, loads its image
 * with Picasso when a URL is present and fills the text from formatted string resources. swapData
 * replaces the list and redraws every row.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailAdapter.ViewHolder> {

    /**
     * Held by reference; swapData replaces it, and a null list shows as empty.
     */
    private ArrayList<ProductShop> items;
    private Context context;

    public OrderDetailAdapter(Context context, ArrayList<ProductShop> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_order_detail_product,
                        parent,
                        false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ProductShop product = items.get(holder.getAdapterPosition());

        holder.tvName.setText(product.getProductName());
        // Quantity and price are turned into text with String.valueOf before formatting, so a
        // quantity of 3 reaches the resource as "3".
        String quantity = String.valueOf(product.getQuantity());
        String price = String.valueOf(product.getPrice());
        String imageURL = product.getImageURL();

        // Null or empty URLs start no load: a recycled row drops its earlier load and picture.
        if (imageURL != null && imageURL.length() > 0) {
            Picasso.with(context).load(imageURL).into(holder.ivProduct);
        } else {
            Picasso.with(context).cancelRequest(holder.ivProduct);
            holder.ivProduct.setImageDrawable(null);
        }

        // total_pieces wraps the quantity text, while placeholder_price wraps the price text.
        holder.tvCount.setText(context.getResources().getString(R.string.total_pieces, quantity));
        holder.tvPrice.setText(context.getString(R.string.placeholder_price, price));

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The caller's list is used as it is, not copied, so changing it later without calling
     * swapData leaves the rows stale.
     */
    public void swapData(ArrayList<ProductShop> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Holds the four views looked up once for each inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivProduct;
        final TextView tvName;
        final TextView tvPrice;
        final TextView tvCount;

        public ViewHolder(View container) {
            super(container);
            ivProduct = (ImageView)container.findViewById(R.id.product_image);
            tvName = (TextView)container.findViewById(R.id.product_name_txt);
            tvPrice = (TextView)container.findViewById(R.id.product_price_txt);
            tvCount = (TextView)container.findViewById(R.id.counter_txt);
        }
    }



}
