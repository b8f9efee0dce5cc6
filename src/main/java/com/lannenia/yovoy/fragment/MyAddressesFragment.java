/*
 * Shows the user's saved addresses in a list, fetching them from the backend on every resume and
 * deleting one when its row is swiped left. Two loader ids share one set of callbacks: the get
 * loader refills the adapter and the delete loader removes one address by id, and both results
 * come back through onSuccess or the failure callbacks, which update the empty-state text. A swipe
 * goes through an ItemTouchHelper to the adapter's pendingRemoval, and this fragment is registered
 * as the adapter's dismiss listener, so onItemDismiss starts the delete. Tapping a row or the add
 * button opens another screen; coming back runs onResume, which fetches the list again.
 */
package com.lannenia.yovoy.fragment;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvidex.cloudtools.recyclerview.DividerItemDecoration;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.MyAddressesAdapter;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.DeleteUserAddressLoader;
import com.lannenia.yovoy.network.loaders.GetAddressesUserLoader;
import com.lannenia.yovoy.ui.AddAddressActivity;
import com.lannenia.yovoy.ui.ServiceLocationMapActivity;

import java.util.ArrayList;

/**
 * Fragment to show a list of all the addresses frequent a user has register in
 * the backend.
 */

public class MyAddressesFragment extends BaseLoadingFragment implements MyAddressesAdapter.ItemTouchHelperAdapter {

    /**
     * Loader ids; the same values choose the loader in onCreateLoader and the branch in onSuccess
     * and onFailureServer.
     */
    private static final int LOADER_GET_ADDRESSES = 0;
    private static final int LOADER_DELETE_ADDRESS = 1;
    /**
     * One request code shared by the add flow from the button and the edit flow from a row tap.
     */
    private static final int RC_ADD_ADDRESS = 100;
    private MyAddressesAdapter mAdapter;

    /**
     * Shows the empty-list message, or null text when there are addresses.
     */
    private AppCompatTextView tvEmpty;

    public static MyAddressesFragment newInstance() {
        return new MyAddressesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_my_addresses, container, false);
        RecyclerView addressesList = (RecyclerView) rootView.findViewById(R.id.my_addresses_list);
        tvEmpty = (AppCompatTextView) rootView.findViewById(R.id.tv_empty);
        addressesList.setLayoutManager(new LinearLayoutManager(context));
        // Adding or removing rows does not resize the RecyclerView itself, which lets it skip
        // relayout of its parent.
        addressesList.setHasFixedSize(true);
        addressesList.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        mAdapter = new MyAddressesAdapter(context);
        // Registers this fragment so that row dismissals and clicks from the adapter reach
        // onItemDismiss and onItemClicked.
        mAdapter.setOnItemDismissListener(this);
        addressesList.setAdapter(mAdapter);
        setSwipeListener(addressesList);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ServiceLocationMapActivity.class);
                // The extra tells the map screen that it was opened to add an address from this
                // list.
                intent.putExtra(ServiceLocationMapFragment.ACTIVITY_STARTER_INT,
                        ServiceLocationMapFragment.FRAGMENT_MY_ADDRESSES_ADD);
                startActivityForResult(intent, RC_ADD_ADDRESS);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader drops any earlier result so the list is fetched on every resume, and
        // forceLoad starts the load at once.
        showProgressDialog();
        getLoaderManager().restartLoader(LOADER_GET_ADDRESSES, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Stays null for an id other than the two loader ids.
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_ADDRESSES:
                loader = new GetAddressesUserLoader(context);
                break;
            case LOADER_DELETE_ADDRESS:
                // A missing "id" entry gives 0.
                long addressId = args.getLong("id", 0);
                loader = new DeleteUserAddressLoader(context, addressId);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        switch (loaderId) {
            case LOADER_GET_ADDRESSES:
                // The progress dialog is dismissed even when the result is null, so it never stays
                // up after a completed fetch.
                dismissProgressDialog();
                if (result != null) {
                    ArrayList<Address> addressArrayList = (ArrayList<Address>) result.get("user_addresses");
                    // An empty list, for example size 0, shows the message; one or more addresses
                    // clear it.
                    if (addressArrayList.size() < 1) {
                        tvEmpty.setText(R.string.error_empty_addresses);
                    } else {
                        tvEmpty.setText(null);
                    }
                    mAdapter.swapData(addressArrayList);
                }
                break;
            case LOADER_DELETE_ADDRESS:
                dismissProgressDialog();
                // Uses the adapter's current item count instead of fetching again, so deleting the
                // only address, which leaves count 0, shows the empty message.
                if (mAdapter != null){
                    if (mAdapter.getItemCount() < 1) {
                        tvEmpty.setText(R.string.error_empty_addresses);
                    } else {
                        tvEmpty.setText(null);
                    }
                }
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        // A network failure only shows the snackbar; unlike a server failure, it does not refetch
        // the list after a delete.
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
        // A failed delete leaves the address on the server, so the list is fetched again.
        if (loaderId == LOADER_DELETE_ADDRESS) {
            showProgressDialog();
            getLoaderManager().restartLoader(LOADER_GET_ADDRESSES, null, this).forceLoad();
        }
    }

    @Override
    public void onItemDismiss(long addressId) {
        Bundle params = new Bundle();
        // The "id" key is the one onCreateLoader reads for the delete loader.
        params.putLong("id", addressId);
        getLoaderManager().restartLoader(LOADER_DELETE_ADDRESS, params, this).forceLoad();
    }

    @Override
    public void onItemClicked(int position) {
        Address address = mAdapter.getValueAt(position);
        Bundle extras = new Bundle();
        // The edit screen receives the tapped address as a parcelable under "extras_address".
        extras.putParcelable("extras_address", address);
        Intent editAddressIntent = new Intent(context, AddAddressActivity.class);
        editAddressIntent.putExtras(extras);
        startActivityForResult(editAddressIntent,RC_ADD_ADDRESS);
    }

    private void setSwipeListener(RecyclerView recyclerView) {
        ItemTouchHelper swipeToDeleteTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                    // Set on the first draw, so the drawables and margin are loaded once and not
                    // on every frame.
                    private boolean initiated;
                    private Drawable backgroundDrawable;
                    private Drawable trashDrawable;
                    private int margin;

                    private void init() {
                        backgroundDrawable = new ColorDrawable(ContextCompat.getColor(context,
                                R.color.swipe_background));
                        trashDrawable = ContextCompat.getDrawable(context, R.drawable.gen_eliminar_img);
                        margin = (int) context.getResources().getDimension(R.dimen.padding_normal);
                        initiated = true;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        // Never reports a move, since dragging is disabled.
                        return false; // true if moved, false otherwise
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // Hands the swiped row's position to the adapter, which decides what
                        // happens next.
                        mAdapter.pendingRemoval(viewHolder.getAdapterPosition());
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        // An item already leaving the adapter has no position, so nothing is drawn
                        // for it.
                        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }

                        if (!initiated) {
                            init();
                        }

                        // draw background behind the swiped part of the item
                        View itemView = viewHolder.itemView;
                        // dX is negative when swiping left; with right 1080 and dX -300, the red
                        // area spans x 780 to 1080, the part the item has uncovered.
                        int xToDraw = (int) (itemView.getRight() + dX);
                        backgroundDrawable.setBounds(xToDraw, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        backgroundDrawable.draw(c);

                        // draw trash icon
                        int _height = itemView.getBottom() - itemView.getTop();
                        int intrinsicWidth = trashDrawable.getIntrinsicWidth();
                        int intrinsicHeight = trashDrawable.getIntrinsicHeight();

                        // The icon is right-aligned, inset by the margin, and vertically centred:
                        // for a 200 px row and a 48 px icon, yTop is the row top plus 76.
                        int xLeft = itemView.getRight() - margin - intrinsicWidth;
                        int xRight = itemView.getRight() - margin;
                        int yTop = itemView.getTop() + (_height - intrinsicHeight) / 2;
                        int yBottom = yTop + intrinsicHeight;
                        trashDrawable.setBounds(xLeft, yTop, xRight, yBottom);
                        trashDrawable.draw(c);

                        // Called last so the translated item is drawn over the background and
                        // icon.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                });
        swipeToDeleteTouchHelper.attachToRecyclerView(recyclerView);
    }
}
