/*
 * Lists saved addresses with delayed deletion: pendingRemoval marks an address id, redraws its row
 * as an undo bar and posts a runnable on a Handler that calls remove once the delay ends. The undo
 * button cancels that runnable and clears the mark. Marks and runnables are keyed by address id,
 * not by position, so they survive rows shifting and swapData reloading the list. remove reports
 * the id to the ItemTouchHelperAdapter listener before dropping the row, and taps on normal rows
 * report their current position to the same listener.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.widget.MaterialLetterIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Address list with delayed removal. A row marked for removal shows an undo bar for
 * TIME_TO_DISMISS_ITEM milliseconds before it is removed.
 */
public class MyAddressesAdapter extends RecyclerView.Adapter<MyAddressesAdapter.ViewHolder> {

    private static final int TIME_TO_DISMISS_ITEM = 3000; //3 seconds.

    private ArrayList<Address> addressArrayList;
    private ItemTouchHelperAdapter itemTouchHelperAdapter;
    /**
     * Ids of addresses currently shown in undo state; each id appears at most once because
     * pendingRemoval checks for it before adding.
     */
    private List<Long> itemsPendingRemoval;

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * adapter, and delayed removals run on that thread.
     */
    private Handler handler = new Handler(); // hanlder for running delayed runnables
    private HashMap<Long, Runnable> pendingRunnables = new HashMap<>(); // map of items to pending runnables, so we can cancel a removal if need be

    private Context context;

    public MyAddressesAdapter(Context context) {
        this.context = context;
        // Both lists start empty and non-null, so getItemCount and contains work before the first
        // swapData.
        addressArrayList = new ArrayList<>();
        itemsPendingRemoval = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_address, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Undo state is detected by id, so a marked row keeps it even after its position shifts.
        final int currentPosition = holder.getAdapterPosition();
        final Address value = addressArrayList.get(currentPosition);

        if (itemsPendingRemoval.contains(value.getAddressId())) {
            holder.mUndoContainer.setVisibility(View.VISIBLE);
            holder.mUndoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pending runnables are stored by address id
                    Runnable pendingRemovalRunnable = pendingRunnables.get(value.getAddressId());
                    // The timer is cancelled before the try block, so the undo stands even if the
                    // redraw below fails and only prints its stack trace.
                    pendingRunnables.remove(value.getAddressId());
                    if (pendingRemovalRunnable != null) {
                        handler.removeCallbacks(pendingRemovalRunnable);
                    }
                    try{
                        // Boxing the id selects List.remove(Object), which removes the id value
                        // rather than the element at that index.
                        itemsPendingRemoval.remove(Long.valueOf(value.getAddressId()));
                        // Rebinding this row sends it through the else branch below, hiding the
                        // undo bar and showing the address again.
                        notifyItemChanged(holder.getAdapterPosition());
                    } catch (ArrayIndexOutOfBoundsException ex){
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            holder.mUndoContainer.setVisibility(View.GONE);
            String addressName = value.getAddressName();
            holder.mAddressName.setText(addressName);
            // placeholder_col receives street name, exterior number and col detail name as its
            // three format arguments.
            String addressDetail = context.getString(R.string.placeholder_col, value.getStreetName(), value.getNumExt(), value.getColDetailName());
            holder.mAddressDescription.setText(addressDetail);
            // The letter icon is derived from the same name text shown in the row.
            holder.materialLetterIcon.setLetter(addressName);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position the row holds when tapped, which follows rows removed
                    // above it since the bind.
                    if(itemTouchHelperAdapter != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        itemTouchHelperAdapter.onItemClicked(holder.getAdapterPosition());
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return addressArrayList == null ? 0 : addressArrayList.size();
    }

    /**
     * Returns the address at that index; ArrayList throws for any index outside 0 to size minus 1.
     */
    public Address getValueAt(int position) {
        return addressArrayList.get(position);
    }

    /**
     * Does nothing for an address that is already pending, so a second call neither restarts the
     * timer nor posts a second runnable; otherwise the row is removed TIME_TO_DISMISS_ITEM
     * milliseconds later unless undo cancels it.
     */
    public void pendingRemoval(int position) {

        final Address item = addressArrayList.get(position);
        if (!itemsPendingRemoval.contains(item.getAddressId())) {
            itemsPendingRemoval.add(item.getAddressId());
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up by id when the delay ends, because rows above this one
                    // may have been removed, and swapData may have replaced the item by a reloaded
                    // copy, in the meantime. If a reload left it out, only its mark is cleared.
                    for (int i = 0; i < addressArrayList.size(); i++) {
                        if (addressArrayList.get(i).getAddressId() == item.getAddressId()) {
                            remove(i);
                            return;
                        }
                    }
                    itemsPendingRemoval.remove(Long.valueOf(item.getAddressId()));
                }
            };
            // Storing the runnable under the address id is what lets the undo button find and
            // cancel it.
            handler.postDelayed(pendingRemovalRunnable, TIME_TO_DISMISS_ITEM);
            pendingRunnables.put(item.getAddressId(), pendingRemovalRunnable);
        }
    }

    /**
     * The listener hears the address id first, then the pending mark is cleared and the row is
     * dropped with an item-removed notification so the rows below move up. The position must be
     * valid, since get throws otherwise.
     */
    public void remove(int position) {
        Address item = addressArrayList.get(position);

        if (itemTouchHelperAdapter != null) {
            itemTouchHelperAdapter.onItemDismiss(item.getAddressId());
        }
        if (itemsPendingRemoval.contains(item.getAddressId())) {
            itemsPendingRemoval.remove(Long.valueOf(item.getAddressId()));
        }
        if (addressArrayList.contains(item)) {
            addressArrayList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Copies the new items into the adapter's own list, so later changes to newData do not reach
     * the adapter. Pending marks and timers are left in place; a timer that fires for an id absent
     * from the new data only clears its mark.
     */
    public void swapData(@NonNull ArrayList<Address> newData) {
        if (addressArrayList != null) {
            addressArrayList.clear();
            addressArrayList.addAll(newData);
        } else {
            addressArrayList = newData;
        }
        notifyDataSetChanged();
    }

    public void setOnItemDismissListener(ItemTouchHelperAdapter itemTouchHelperAdapterParam) {
        itemTouchHelperAdapter = itemTouchHelperAdapterParam;
    }

    /**
     * Host callbacks: onItemDismiss gets the address id when a removal completes, and
     * onItemClicked gets the tapped row's current position.
     */
    public interface ItemTouchHelperAdapter {
        void onItemDismiss(long addressId);
        void onItemClicked(int position);
    }

    /**
     * mView is the row root that takes the tap listener; mUndoContainer is visible only while the
     * address is pending removal.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final View mUndoContainer;
        final AppCompatButton mUndoButton;
        final AppCompatTextView mAddressName;
        final AppCompatTextView mAddressDescription;
        final MaterialLetterIcon materialLetterIcon;

        public ViewHolder(View container) {
            super(container);
            mView = container;
            mUndoButton = (AppCompatButton) container.findViewById(R.id.undo_button);
            mAddressName = (AppCompatTextView) container.findViewById(R.id.txt_address_name);
            mAddressDescription = (AppCompatTextView) container.findViewById(R.id.txt_address_desc);
            mUndoContainer = container.findViewById(R.id.ly_wrapper_undo);
            materialLetterIcon = (MaterialLetterIcon) container.findViewById(R.id.letter_icon);
        }
    }

}
