/*
 * Shows the user's orders in a vertical list and reloads them from the server each time the
 * fragment resumes. Restarting the loader with this fragment as callbacks leads to onCreateLoader.
 * The result then arrives in onSuccess, which fills the adapter and sets the empty-state text.
 * Tapping a row opens one of two screens: a detail screen for orders marked as past, or the
 * tracking map for the others.
 */
package com.lannenia.yovoy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvidex.cloudtools.recyclerview.DividerItemDecoration;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.PastOrderAdapter;
import com.lannenia.yovoy.data.parcel.PastOrder;
import com.lannenia.yovoy.network.loaders.GetPastOrdersLoader;
import com.lannenia.yovoy.ui.PastOrderDetailActivity;
import com.lannenia.yovoy.ui.TrackingMapActivity;

import java.util.ArrayList;

public class PastOrdersFragment extends BaseLoadingFragment implements PastOrderAdapter.ItemTouchHelperAdapter {
    /**
     * Id of the only loader this fragment runs.
     */
    private static final int LOADER_PAST_ORDERS = 0;

    private PastOrderAdapter pastOrderAdapter;
    private AppCompatTextView tvEmpty;

    public PastOrdersFragment() {
    }

    public static PastOrdersFragment newInstance() {
        return new PastOrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_past_orders, container, false);
        tvEmpty = (AppCompatTextView) rootView.findViewById(R.id.tv_empty);

        RecyclerView pastOrderList = (RecyclerView) rootView.findViewById(R.id.past_order_list);

        pastOrderList.setLayoutManager(new LinearLayoutManager(context));
        pastOrderList.setHasFixedSize(true);
        pastOrderList.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        pastOrderAdapter = new PastOrderAdapter();
        // The adapter reports row taps back to onItemClicked.
        pastOrderAdapter.setOnItemClickListener(this);
        pastOrderList.setAdapter(pastOrderAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards any earlier load under this id and forceLoad starts a new one at
        // once. This means returning from the detail or tracking screen always refetches the list.
        getLoaderManager().restartLoader(LOADER_PAST_ORDERS, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The progress dialog opens when each load begins and is dismissed at the end of
        // onSuccess, even when the result is null.
        showProgressDialog();
        return new GetPastOrdersLoader(context);
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        // A null result leaves the adapter and empty-state text as they were.
        if (result != null){
            ArrayList<PastOrder> pastOrderArrayList = (ArrayList<PastOrder>) result.get("past_order_list");
            pastOrderAdapter.swapData(pastOrderArrayList);
            // An empty list shows the empty-orders message; any other size clears it. For example,
            // 3 orders leave the text null.
            int size = pastOrderArrayList.size();

            if (size < 1) {
                tvEmpty.setText(R.string.error_empty_past_orders);
            } else {
                tvEmpty.setText(null);
            }
        }

        dismissProgressDialog();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {}

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {}

    @Override
    public void onItemClicked(int position) {
        PastOrder pastOrder = pastOrderAdapter.getItemAtPosition(position);
        boolean isPastOrder =pastOrder.isPastOrder();

        // Past orders send the whole parcel to the detail screen. Other orders send only their id
        // under "id" to the tracking map.
        if (isPastOrder){
            Bundle extras = new Bundle();
            extras.putParcelable("extras_past_order", pastOrder);
            Intent detailIntent = new Intent(context, PastOrderDetailActivity.class);
            detailIntent.putExtras(extras);
            startActivity(detailIntent);

        } else {
            long orderId = pastOrder.getOrderId();
            Intent intent = new Intent(context, TrackingMapActivity.class);
            intent.putExtra("id", orderId);
            startActivity(intent);
        }
    }
}
