/*
 * Shows the shopping cart for one client in a RecyclerView and keeps the host activity's total in
 * step with it. onResume reloads the cart each time. A quantity change from OrderProductsAdapter
 * starts a modify loader, and on success the adapter applies its pending action. After either
 * loader succeeds, the adapter total goes to the host through onDataChangedListener.
 * onCreateLoader shows the progress dialog and onSuccess dismisses it.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.OrderProductsAdapter;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetCartLoader;
import com.lannenia.yovoy.network.loaders.ModifyShoppingCartLoader;

import java.util.ArrayList;

public class OrderProductListFragment extends BaseLoadingFragment
        implements OrderProductsAdapter.onQuantityChangedListener {

    // loaders
    private static final int LOADER_GET_SHOPPING_CART = 0;
    /**
     * Both ids are switched on in onCreateLoader and onSuccess, so they must stay distinct.
     */
    private static final int LOADER_MODIFY_SHOPPING_CART = 1;

    // variables
    private OrderProductsAdapter adapter;

    private long clientId;
    private onDataChangedListener listener;

    /**
     * The host activity implements this. OrderInformationFragment calls the address and pay-type
     * methods, and this fragment calls notifyTotalChanged.
     */
    public interface onDataChangedListener{
        void notifyAddressChanged(long addressId);
        /**
         * Callers pass 1 with a zero id and a cash amount, or 2 with a card id and a zero amount.
         */
        void notifyPayTypeChanged(int storeId, long id, double amount);
        void notifyTotalChanged(float total);
    }

    /**
     * Create a new instance of this Fragment with the given params
     *
     * @param clientId id of the client
     * @return a new instance of this Fragment.
     */
    public static OrderProductListFragment newInstance( long clientId){
        OrderProductListFragment fragment = new OrderProductListFragment();
        Bundle args = new Bundle();

        // set parameters to pass to fragment
        args.putLong("client_id", clientId);
        // The client id travels in the arguments, and onAttach reads it back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check for interface
        if (!(activity instanceof onDataChangedListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement onDataChangedListener");
        }
        // getArguments() is read below without a null check, so the fragment must be created
        // through newInstance.
        listener = (onDataChangedListener) activity;

        // initialize params
        clientId = getArguments().getLong("client_id");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_product_list, container, false);

        // initialize adapter
        adapter = new OrderProductsAdapter(context, null);
        // The adapter starts with no data. The cart loader fills it through swapData in onSuccess.
        adapter.setOnQuantityChangedListener(this);

        RecyclerView productList = rootView.findViewById(R.id.products_list);
        productList.setLayoutManager(new LinearLayoutManager(context));
        productList.setHasFixedSize(true);
        productList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart is refetched on every resume, so changes made elsewhere appear when the user
        // returns.
        getLoaderManager().restartLoader(LOADER_GET_SHOPPING_CART, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The dialog is shown for every loader created here and dismissed at the start of
        // onSuccess.
        showProgressDialog();
        BaseLoader loader = null;
        switch (id){
            case LOADER_GET_SHOPPING_CART:
                loader = new GetCartLoader(context, clientId);
                break;

            case  LOADER_MODIFY_SHOPPING_CART:
                // Args always come from onQuantityChanged. "delete" defaults to false when it was
                // not set.
                long productId = args.getLong("basket_id");
                int quantity = args.getInt("quantity");
                boolean delete = args.getBoolean("delete", false);
                loader = new ModifyShoppingCartLoader(context, clientId, productId, quantity, delete);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();
        switch (loaderId){
            case LOADER_GET_SHOPPING_CART:
                if (data != null){
                    ArrayList<ProductShop> mProducts = (ArrayList) data.get("product_shop");
                    // The fetched list replaces the adapter data, and the new total is reported
                    // right after.
                    adapter.swapData(mProducts);
                    if (listener != null){
                        listener.notifyTotalChanged(adapter.getTotal());
                    }
                }
                break;

            case LOADER_MODIFY_SHOPPING_CART:
                // The adapter's pending change is applied only after the server confirms it. The
                // total is then sent again.
                adapter.executePendingAction();
                if (listener != null){
                    listener.notifyTotalChanged(adapter.getTotal());
                }
                break;
        }
    }

    @Override
    public void onQuantityChanged(long basketId, int quantity) {
        Bundle args  = new Bundle();
        // A quantity of zero marks the item for deletion. For example, basket 42 with quantity 0
        // sends delete true alongside quantity 0.
        if (quantity == 0){
            args.putBoolean("delete", true);
        }
        args.putLong("basket_id", basketId);
        args.putInt("quantity", quantity);
        getLoaderManager().restartLoader(LOADER_MODIFY_SHOPPING_CART, args, this).forceLoad();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }
}
