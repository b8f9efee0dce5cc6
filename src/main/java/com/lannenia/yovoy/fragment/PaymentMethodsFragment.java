/*
 * Lists the user's saved payment cards with add, edit and swipe-to-delete. Two loaders share this
 * fragment's callbacks. Id 0 fetches the card list on every resume and after the add or edit
 * screen returns RESULT_OK. Id 1 deletes one card whose id arrives in the args Bundle. A left
 * swipe only marks the row as pending removal in the adapter. The delete request starts when the
 * adapter reports the dismissal through onItemDismiss. After a successful delete, the empty-state
 * text is recomputed from the adapter instead of refetching.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.lannenia.yovoy.data.adapter.PaymentMethodsAdapter;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.DeleteCardLoader;
import com.lannenia.yovoy.network.loaders.GetCardLoader;
import com.lannenia.yovoy.ui.AddCardActivity;

import java.util.ArrayList;

public class PaymentMethodsFragment extends BaseLoadingFragment implements PaymentMethodsAdapter.ItemTouchHelperAdapter  {
    private static final int LOADER_GET_CARDS = 0;
    /**
     * Loader ids that onCreateLoader and onSuccess switch on; both go through the same
     * LoaderManager and callbacks.
     */
    private static final int LOADER_DELETE_CARD = 1;

    /**
     * Request codes for AddCardActivity in edit and add mode; onActivityResult refetches the list
     * for either one.
     */
    private static final int RC_EDIT_CARD = 100;
    private static final int RC_ADD_CARD = 110;

    private PaymentMethodsAdapter mAdapter;
    private AppCompatTextView tvEmpty;

    public PaymentMethodsFragment() {
    }

    public static PaymentMethodsFragment newInstance() {
        return new PaymentMethodsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_methods, container, false);
        tvEmpty = (AppCompatTextView) rootView.findViewById(R.id.tv_empty);

        RecyclerView cardList = (RecyclerView) rootView.findViewById(R.id.card_list);

        cardList.setLayoutManager(new LinearLayoutManager(context));
        cardList.setHasFixedSize(true);
        cardList.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        mAdapter = new PaymentMethodsAdapter(context);
        // Registers this fragment as the adapter's ItemTouchHelperAdapter; the callbacks
        // implemented here are onItemClicked and onItemDismiss.
        mAdapter.setOnItemDismissListener(this);
        cardList.setAdapter(mAdapter);

        setSwipeListener(cardList);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, AddCardActivity.class), RC_ADD_CARD);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cards whenever the fragment comes back to the foreground, replacing any
        // earlier load under the same id.
        getLoaderManager().restartLoader(LOADER_GET_CARDS, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The progress dialog is shown for both loaders and dismissed first thing in onSuccess.
        showProgressDialog();

        BaseLoader loader = null;

        switch (id) {
            case LOADER_GET_CARDS:
                loader = new GetCardLoader(context);
                break;

            case LOADER_DELETE_CARD:
                // Only onItemDismiss starts this loader, and it always supplies "card_id", so args
                // is non-null here.
                long cardId = args.getLong("card_id");
                loader = new DeleteCardLoader(context, cardId);
                break;

        }

        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();

        switch (loaderId){
            case LOADER_GET_CARDS:
                // A null bundle leaves the list untouched. Otherwise the adapter gets the new
                // list, and the empty-state text follows its size.
                if (data != null) {
                    ArrayList<Card> mCards = (ArrayList<Card>) data.get("card_list");
                    mAdapter.swapData(mCards);

                    int size = mCards.size();

                    if (size < 1) {
                        tvEmpty.setText(R.string.error_empty_payment);
                    } else {
                        tvEmpty.setText(null);
                    }
                }
                break;
            case LOADER_DELETE_CARD:
                // After a delete, no refetch happens. The empty message depends only on how many
                // items the adapter currently holds, so with 0 items it shows the empty-payment
                // text.
                if (mAdapter != null) {
                    int itemCount = mAdapter.getItemCount();
                    if (itemCount < 1) {
                        tvEmpty.setText(R.string.error_empty_payment);
                    } else {
                        tvEmpty.setText(null);
                    }
                }
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        // Both loaders report network and server failures the same way, through a snackbar.
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed add and edit screens leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_EDIT_CARD || requestCode == RC_ADD_CARD) {
                getLoaderManager().restartLoader(LOADER_GET_CARDS, null, this).forceLoad();
            }
        }
    }

    @Override
    public void onItemClicked(int position) {
        Intent intentEdit = new Intent(context, AddCardActivity.class);
        // Editing reuses the add screen, passing the tapped card under "extras_card" and marking
        // the request as an edit.
        intentEdit.putExtra("extras_card", mAdapter.getValueAt(position));
        startActivityForResult(intentEdit, RC_EDIT_CARD);
    }

    private void setSwipeListener(RecyclerView recyclerView) {
        // Constructing SimpleCallback with drag flags 0 and ItemTouchHelper.LEFT turns off
        // dragging and allows only left swipes, which drive the delete flow.
        ItemTouchHelper swipeToDeleteTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            private Drawable backgroundDrawable;
            private Drawable trashDrawable;

            private int margin;
            // Drawables and margin are created lazily on the first draw, using the fragment's
            // context, and reused for later frames.
            private boolean initiated;

            private void init() {
                backgroundDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.swipe_background));
                trashDrawable = ContextCompat.getDrawable(context, R.drawable.gen_eliminar_img);

                margin = (int) context.getResources().getDimension(R.dimen.padding_normal);

                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so rows cannot be reordered.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The swipe marks the row for removal in the adapter; the delete request starts
                // only once the adapter calls onItemDismiss.
                mAdapter.pendingRemoval(viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                int position = viewHolder.getAdapterPosition();

                // While a row is being removed or laid out it has no adapter position, and nothing
                // is drawn for it.
                if (position != RecyclerView.NO_POSITION) {
                    if (!initiated) {
                        init();
                    }

                    View itemView = viewHolder.itemView;

                    // DRAW BACKGROUND
                    int itemHeight = itemView.getBottom() - itemView.getTop();

                    // dX is negative on a left swipe, so the red area grows from the right edge.
                    // For example, with right 1080 and dX -300, the background spans 780 to 1080.
                    int left = (int)(itemView.getRight() + dX);
                    int right = itemView.getRight();
                    int top = itemView.getTop();
                    int bottom = itemView.getBottom();

                    backgroundDrawable.setBounds(left, top, right, bottom);
                    backgroundDrawable.draw(c);

                    // DRAW TRASH ICON
                    int intrinsicWidth = trashDrawable.getIntrinsicWidth();
                    int intrinsicHeight = trashDrawable.getIntrinsicHeight();
                    // The icon sits a normal padding in from the right edge and is centred
                    // vertically. For a 200 px row and a 48 px icon, its top is 76 px below the
                    // row's top.
                    int trashLeft = itemView.getRight() - margin - intrinsicWidth;
                    int trashRight = itemView.getRight() - margin;
                    int trashTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
                    int trashBottom = trashTop + intrinsicHeight;

                    trashDrawable.setBounds(trashLeft, trashTop, trashRight, trashBottom);
                    trashDrawable.draw(c);

                    // The base class is called last, so the background and icon are drawn before
                    // it applies the dX translation to the row.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        });

        swipeToDeleteTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onItemDismiss(long cardId) {
        Bundle params = new Bundle();
        params.putLong("card_id", cardId);
        getLoaderManager().restartLoader(LOADER_DELETE_CARD, params, this).forceLoad();
    }
}
