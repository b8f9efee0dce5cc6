/*
 * Lists cards as single-choice rows and adds the same delayed, undoable swipe removal by card id.
 * A tap stores the row's position in mSelectedItem, rebinds all rows so only that radio is
 * checked, and reports the position through onItemClicked. pendingRemoval shows the undo overlay
 * and schedules the removal. When it fires, remove tells the listener the card id, drops the row
 * and shifts mSelectedItem so the check stays on the same card. hasItemsPendingRemoval and
 * hasItemSelected expose this state, and clearCheck drops the selection.
 */
package com.lannenia.yovoy.data.adapter;

import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadioPaymentMethodAdapter extends RecyclerView.Adapter<RadioPaymentMethodAdapter.PaymentViewHolder> {

  static class PaymentViewHolder extends RecyclerView.ViewHolder {
    final TextView mCardName;
    final TextView mCardType;
    final TextView mCardNumber;
    final AppCompatButton mUndoButton;
    final View mUndoContainer;
    final AppCompatRadioButton mRadioButton;
    public PaymentViewHolder(View container) {
      super(container);
      mCardName = (TextView) container.findViewById(R.id.card_name_txt);
      mCardType = (TextView) container.findViewById(R.id.card_type_txt);
      mCardNumber = (TextView) container.findViewById(R.id.card_number_txt);
      mUndoButton = (AppCompatButton) container.findViewById(R.id.undo_button);
      mRadioButton = (AppCompatRadioButton) container.findViewById(R.id.payment_radio_button);
      mUndoContainer = container.findViewById(R.id.ly_wrapper_undo);
    }

  }

  public interface ItemTouchHelperAdapter {
    void onItemClicked(int position);
    void onItemDismiss(long cardId);
  }
  private static final int TIME_TO_DISMISS_ITEM = 2000;
  /**
   * Position of the checked row, or -1 for none; swapData leaves it unchanged.
   */
  private int mSelectedItem = -1;
  /**
   * Built when the adapter is constructed, so delayed removals run on that thread's looper.
   */
  private Handler handler = new Handler();
  private HashMap<Long, Runnable> pendingRunnables = new HashMap<>();
  private ArrayList<Card> items;
  private ItemTouchHelperAdapter mListener;
  /**
   * Ids awaiting removal; a row whose card id is in this list binds as the undo overlay instead of
   * the card.
   */
  private List<Long> itemsPendingRemoval = new ArrayList<>();

  @Override
  public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_payment_method_rb, parent, false);

    return new PaymentViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final PaymentViewHolder holder, int position) {
    final int adapterPosition = holder.getAdapterPosition();
    final Card item = items.get(adapterPosition);
    if (itemsPendingRemoval.contains(item.getCardId())) {
      holder.mUndoContainer.setVisibility(View.VISIBLE);
      holder.mUndoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The map entry is removed first, so only one undo can cancel a given runnable; the row
          // is then rebound at the card's current index.
          Runnable pendingRemovalRunnable = pendingRunnables.get(item.getCardId());
          pendingRunnables.remove(item.getCardId());
          if (pendingRemovalRunnable != null) {
            handler.removeCallbacks(pendingRemovalRunnable);
            itemsPendingRemoval.remove((Long) item.getCardId());
            notifyItemChanged(items.indexOf(item));
          }
        }
      });
    } else {
      holder.mUndoContainer.setVisibility(View.GONE);
      holder.mCardName.setText(item.getCardName());
      holder.mCardNumber.setText(item.getCardNumber());
      holder.mCardType.setText(item.getCardType());
      // The check is recomputed on every bind from the bind-time position, which is why a tap
      // rebinds every row.
      holder.mRadioButton.setChecked(adapterPosition == mSelectedItem);

      View.OnClickListener paymentItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at tap time, so it follows rows removed above since the bind.
          if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
          mSelectedItem = holder.getAdapterPosition();
          notifyItemRangeChanged(0, items.size());
          if (mListener != null) {
            mListener.onItemClicked(mSelectedItem);
          }
        }
      };
      holder.itemView.setOnClickListener(paymentItemListener);
      holder.mRadioButton.setOnClickListener(paymentItemListener);
    }
  }


  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  public void pendingRemoval(int position) {
    final Card item = items.get(position);
    // Ignores a card that is already pending, so at most one runnable is scheduled per card id,
    // 2000 ms after the swipe.
    if (!itemsPendingRemoval.contains(item.getCardId())) {
      itemsPendingRemoval.add(item.getCardId());
      notifyItemChanged(position);
      Runnable pendingRemovalRunnable = new Runnable() {
        @Override
        public void run() {
          // The index is resolved by id at run time, because earlier removals may have shifted the
          // card, and swapData may have put a reloaded copy in its place. If a reload left it out,
          // only its mark is cleared.
          for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCardId() == item.getCardId()) {
              remove(i);
              return;
            }
          }
          itemsPendingRemoval.remove(item.getCardId());
        }
      };
      handler.postDelayed(pendingRemovalRunnable, TIME_TO_DISMISS_ITEM);
      pendingRunnables.put(item.getCardId(), pendingRemovalRunnable);
    }
  }

  private void remove(int position) {
    Card item = items.get(position);
    // The listener is told before the list changes, so during the callback getValueAt(position)
    // still returns the dismissed card.
    if(mListener != null){
      mListener.onItemDismiss(item.getCardId());
    }
    if (itemsPendingRemoval.contains(item.getCardId())) {
      itemsPendingRemoval.remove(item.getCardId());
    }
    if (items.contains(item)) {
      items.remove(position);
      notifyItemRemoved(position);
      // The check follows its card: a removal above moves it up, removing the checked card clears it.
      if (position < mSelectedItem) {
        mSelectedItem--;
      } else if (position == mSelectedItem) {
        mSelectedItem = -1;
      }
    }
  }

  /**
   * Adopts the caller's list as it is; the selection and the pending marks are not reset.
   */
  public void swapData(ArrayList<Card> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  public void clearCheck() {
    // Notifies only when a row was checked, so calling this with nothing selected rebinds nothing.
    if (mSelectedItem != -1) {
      mSelectedItem = -1;
      notifyDataSetChanged();
    }
  }

  public Card getValueAt(int i) {
    return items.get(i);
  }

  public boolean hasItemsPendingRemoval() {
    // True from a swipe until that card's undo or its removal clears the id.
    return itemsPendingRemoval.size() > 0;
  }

  public boolean hasItemSelected() {
    return mSelectedItem != -1;
  }


  public void setOnItemTouchHelperAdapter(ItemTouchHelperAdapter itemTouchHelperListener) {
    this.mListener = itemTouchHelperListener;
  }
}
