/*
 * Editable basket list in which each product row has delete, add-one and remove-one buttons,
 * working in one of two modes chosen by which listener is set. With the remote listener, each tap
 * reports the basket id and the new quantity at once. With the local listener, a tap records a
 * pending action, the tapped position and the product in shared fields and tells the host, which
 * later calls executePendingAction to apply it. In both modes add-one and remove-one change the
 * product's quantity in place when tapped, and getTotal sums quantity times price over the current
 * items.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OrderProductsAdapter extends RecyclerView.Adapter<OrderProductsAdapter.ViewHolder> {


    private ArrayList<ProductShop> items;
    private Context context;
    private onLocalQuantityChangedListener localQuantityChangedListener;
    private onQuantityChangedListener quantityChangedListener;
    /**
     * Position of the last tapped row, with NO_POSITION meaning nothing is recorded; it is shared
     * by all rows, so only the latest tap is kept until executePendingAction runs.
     */
    private int adapterPosition = RecyclerView.NO_POSITION;
    private ProductShop productShopTemp;
    /**
     * Action codes: 0 none, 1 delete, 2 add one, 3 remove one; executePendingAction reads the code
     * and resets it to 0.
     */
    private int pendingAction;

    public OrderProductsAdapter(Context context, ArrayList<ProductShop> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_confirm_product,
                        parent,
                        false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final ProductShop product = items.get(holder.getAdapterPosition());

        holder.tvName.setText(product.getProductName());
        String quantity = String.valueOf(product.getQuantity());
        String price = String.valueOf(product.getPrice());
        String imageURL = product.getImageURL();

        if (imageURL != null && imageURL.length() > 0) {
            Picasso.with(context).load(imageURL).into(holder.ivProduct);
        } else {
            // A recycled row drops the previous product's load and picture.
            Picasso.with(context).cancelRequest(holder.ivProduct);
            holder.ivProduct.setImageDrawable(null);
        }

        holder.tvCount.setText(quantity);
        holder.tvPrice.setText(context.getString(R.string.placeholder_price, price));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long basketId = product.getBasketId();
                // Stays 0 for delete, so the remote listener receives quantity 0 for a deleted
                // product.
                int newQuantity = 0;
                // Read at tap time, so it follows rows that have moved since the bind.
                adapterPosition = holder.getAdapterPosition();
                switch(v.getId()) {

                    case R.id.delete_product_btn:

                        pendingAction = 1;
                        if (localQuantityChangedListener != null) {
                            // Delete only records the action; the row stays on screen until
                            // executePendingAction removes it.
                            localQuantityChangedListener.onItemRemoved(adapterPosition);
                        }
                        break;

                    case R.id.add_btn:

                        // The product object itself is changed, for example from 2 to 3, so the
                        // list entry holds the new quantity before any pending action runs.
                        newQuantity = product.getQuantity() + 1;
                        product.setQuantity(newQuantity);
                        productShopTemp = product;
                        pendingAction = 2;
                        if (localQuantityChangedListener != null) {
                            localQuantityChangedListener.onQuantityChanged();
                            // The count is redrawn here only in local mode, since this call sits
                            // inside the listener check.
                            notifyItemChanged(adapterPosition);
                        }
                        break;

                    case R.id.remove_btn:
                        // Quantity 1 is the floor: the tap returns before any change or callback,
                        // so remove-one never reaches 0 and delete is the only way to drop a
                        // product.
                        if (product.getQuantity() == 1) return;

                        newQuantity = product.getQuantity() - 1;
                        product.setQuantity(newQuantity);
                        productShopTemp = product;
                        pendingAction = 3;
                        if (localQuantityChangedListener != null) {
                            localQuantityChangedListener.onQuantityChanged();
                            notifyItemChanged(adapterPosition);
                        }
                        break;
                }

                // In remote mode every branch ends here, reporting for example (basketId, 3) after
                // an add that took the quantity from 2, or (basketId, 0) after a delete.
                if(quantityChangedListener != null) {
                    quantityChangedListener.onQuantityChanged(basketId, newQuantity);
                }

            }
        };

        holder.btnDelete.setOnClickListener(onClickListener);
        holder.btnAdd.setOnClickListener(onClickListener);
        holder.btnRemove.setOnClickListener(onClickListener);

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void swapData(ArrayList<ProductShop> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row rather than animating a single removal.
     */
    private void delete(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * If the list has not been swapped since the tap, the slot already holds this same object, so
     * the call mainly triggers the row redraw.
     */
    private void addOne(int position, ProductShop product) {
        items.set(position, product);
        notifyItemChanged(position);
    }

    private void removeOne(int position, ProductShop product) {
        items.set(position, product);
        notifyItemChanged(position);
    }

    /**
     * Adds quantity times price for each item, casting each product to float before summing; for
     * example 2 × 15.5 plus 1 × 10.0 gives 41.0, and an empty list gives 0.
     */
    public float getTotal() {
        int quantity;
        double price;
        float total = 0;

        for (int i = 0; i < items.size(); i++) {
            ProductShop item = items.get(i);

            quantity = item.getQuantity();
            price = item.getPrice();

            float subtotal = (float)(quantity * price);
            total += subtotal;
        }

        return total;
    }

    /**
     * Enables remote mode. The field is assigned first and the exception is thrown afterwards
     * whenever a local listener is already set.
     */
    public void setOnQuantityChangedListener(onQuantityChangedListener quantityChangedListener) {
        this.quantityChangedListener = quantityChangedListener;

        if(localQuantityChangedListener != null) {
            throw new RuntimeException(
                    "can not have local and remote listeners at the same time");
        }
    }

    /**
     * Enables local mode, with the same assign-then-check order as the remote setter.
     */
    public void setLocalQuantityChangedListener(
            onLocalQuantityChangedListener localQuantityChangedListener) {
        this.localQuantityChangedListener = localQuantityChangedListener;

        if (quantityChangedListener != null) {
            throw new RuntimeException(
                    "can not have local and remote listeners at the same time");
        }
    }

    /**
     * Applies the action recorded by the last local-mode tap. It skips the action when no position
     * was recorded or, for add and remove-one, when no product was stored. It then clears all
     * three fields, so a repeated call does nothing.
     */
    public void executePendingAction() {

        switch (pendingAction) {
            // Code 0 or any unknown code applies nothing but still reaches the reset below.
            default:
                break;

            case 1:
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    delete(adapterPosition);
                }
                break;

            case 2:
                if (adapterPosition != RecyclerView.NO_POSITION && productShopTemp != null) {
                    addOne(adapterPosition, productShopTemp);
                }
                break;

            case 3:
                if (adapterPosition != RecyclerView.NO_POSITION && productShopTemp != null) {
                    removeOne(adapterPosition, productShopTemp);
                }
                break;
        }

        pendingAction = 0;
        adapterPosition = RecyclerView.NO_POSITION;
        productShopTemp = null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageButton btnDelete;
        final ImageButton btnAdd;
        final ImageButton btnRemove;
        final ImageView ivProduct;
        final TextView tvName;
        final TextView tvPrice;
        final TextView tvCount;

        public ViewHolder(View container) {
            super(container);
            btnDelete = (ImageButton) container.findViewById(R.id.delete_product_btn);
            btnAdd = (ImageButton) container.findViewById(R.id.add_btn);
            btnRemove = (ImageButton) container.findViewById(R.id.remove_btn);
            ivProduct = (ImageView) container.findViewById(R.id.product_image);
            tvName = (TextView) container.findViewById(R.id.product_name_txt);
            tvPrice = (TextView) container.findViewById(R.id.product_price_txt);
            tvCount = (TextView) container.findViewById(R.id.counter_txt);
        }
    }

    /**
     * Remote-mode callback with the product's basket id and its quantity after the tap, which is 0
     * for a delete.
     */
    public interface onQuantityChangedListener {
        void onQuantityChanged(long basketId, int quantity);
    }

    /**
     * Local-mode callbacks: onQuantityChanged follows add and remove-one, and onItemRemoved
     * follows delete with the tapped row's position.
     */
    public interface onLocalQuantityChangedListener {
        void onQuantityChanged();
        void onItemRemoved(int position);
    }

}
