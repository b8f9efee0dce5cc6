/*
 * Binds saved cards from a list supplied through swapData and handles swipe deletion by card id
 * rather than by position. pendingRemoval marks a card's id, rebinds its row as the undo overlay
 * and posts a delayed runnable, which it keeps in pendingRunnables; the undo button cancels that
 * runnable and clears the mark. When the runnable fires, remove drops the row and passes the card
 * id to onItemDismiss. swapData must run before pendingRemoval or getValueAt, since cardList is
 * null until then.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.widget.MaterialLetterIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Card list with swipe-to-delete that can be undone for TIME_TO_DISMISS_ITEM milliseconds. While
 * a removal is pending, a row shows the undo overlay instead of the card details.
 */
public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

  static class ViewHolder extends RecyclerView.ViewHolder {
    final MaterialLetterIcon mIcon;
    final View mUndoContainer;
    final TextView mCardName;
    final TextView mCardNumber;
    final TextView mCardType;
    final AppCompatButton mUndoButton;
    final View mView;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      mIcon = (MaterialLetterIcon) view.findViewById(R.id.letter_icon);
      mCardName = (TextView) view.findViewById(R.id.tv_card_name);
      mCardNumber = (TextView) view.findViewById(R.id.tv_card_number);
      mCardType = (TextView) view.findViewById(R.id.tv_card_type);
      mUndoButton = (AppCompatButton) view.findViewById(R.id.undo_button);
      mUndoContainer = view.findViewById(R.id.ly_wrapper_undo);
    }
  }
  public interface ItemTouchHelperAdapter {
    void onItemClicked(int position);
    void onItemDismiss(long cardId);
  }

  /**
   * Delay in milliseconds between a swipe and the actual removal; the undo button works only
   * inside this window.
   */
  private static final int TIME_TO_DISMISS_ITEM = 2000;
  /**
   * Created in the constructor, so the delayed runnables run on the looper of the thread that
   * built the adapter.
   */
  private Handler handler;
  private List<Card> cardList;
  /**
   * Pending removal runnables, keyed by card id. Undo looks them up with the same key.
   */
  private HashMap<Long, Runnable> pendingRunnables;
  /**
   * Ids of the cards currently showing the undo overlay. Each bind checks this list, and because
   * it holds ids, a reloaded copy of a card keeps its overlay.
   */
  private List<Long> itemsPendingRemoval;
  private Context context;
  private ItemTouchHelperAdapter itemTouchHelperAdapter;

  public PaymentMethodsAdapter(Context context) {
    this.context = context;
    handler = new Handler();
    pendingRunnables = new HashMap<>();
    itemsPendingRemoval = new ArrayList<>();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(context)
        .inflate(R.layout.list_item_payment_method, parent, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final int currentAdapterPos = holder.getAdapterPosition();
    final Card item = cardList.get(currentAdapterPos);

    // Only the undo listener is set in this branch; the card fields are not rebound while the
    // overlay is visible.
    if (itemsPendingRemoval.contains(item.getCardId())) {
      holder.mUndoContainer.setVisibility(View.VISIBLE);
      holder.mUndoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The map entry is removed before the null check, so a second tap on undo finds nothing
          // and does nothing.
          Runnable pendingRemovalRunnable = pendingRunnables.get(item.getCardId());
          pendingRunnables.remove(item.getCardId());
          if (pendingRemovalRunnable != null) {
            handler.removeCallbacks(pendingRemovalRunnable);
            itemsPendingRemoval.remove((Long) item.getCardId());
            notifyItemChanged(cardList.indexOf(item));
          }
        }
      });
    } else {
      holder.mUndoContainer.setVisibility(View.GONE);
      holder.mIcon.setLetter(item.getCardType());
      holder.mCardName.setText(item.getCardName());
      holder.mCardNumber.setText(String.format(
          context.getResources().getString(R.string.card_number_format),
          item.getCardNumber()));
      holder.mCardType.setText(item.getCardType());

      holder.mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at tap time, so it follows rows removed above since the bind.
          if (itemTouchHelperAdapter != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            itemTouchHelperAdapter.onItemClicked(holder.getAdapterPosition());
          }
        }
      });
    }
  }



  @Override
  public int getItemCount() {
    return cardList == null ? 0 : cardList.size();
  }

  public Card getValueAt(int pos) {
    return cardList.get(pos);
  }

  public void pendingRemoval(int position) {
    final Card item = cardList.get(position);
    // A repeated swipe on a card that is already pending is ignored, so at most one runnable
    // exists per id. Example: swiping row 3, whose card id is 42, marks 42, rebinds row 3 as the
    // overlay and schedules removal 2000 ms later. If row 1 is removed in the meantime, the
    // runnable finds id 42 at index 2 and removes that row.
    if (!itemsPendingRemoval.contains(item.getCardId())) {
      itemsPendingRemoval.add(item.getCardId());
      notifyItemChanged(position);
      Runnable pendingRemovalRunnable = new Runnable() {
        @Override
        public void run() {
          // The index is resolved by id when the runnable runs, because earlier removals may have
          // shifted the card, and swapData may have replaced it by a reloaded copy. If a reload
          // left it out, only its mark is cleared.
          for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i).getCardId() == item.getCardId()) {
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

  /**
   * Clears the card's mark, removes the card from the list with a removal notification, then tells
   * the listener its id; the listener runs after the list has already changed.
   */
  private void remove(int position) {
    Card item = cardList.get(position);
    if (itemsPendingRemoval.contains(item.getCardId())) {
      itemsPendingRemoval.remove(item.getCardId());
    }
    if (cardList.contains(item)) {
      cardList.remove(position);
      notifyItemRemoved(position);
    }
    if(itemTouchHelperAdapter != null){
      itemTouchHelperAdapter.onItemDismiss(item.getCardId());
    }
  }

  /**
   * The first call adopts the caller's list itself; later calls copy the new cards into that same
   * list. Pending marks and runnables are kept, since they are keyed by id.
   */
  public void swapData(@NonNull List<Card> cardList) {
    if (this.cardList != null) {
      this.cardList.clear();
      this.cardList.addAll(cardList);
    } else {
      this.cardList = cardList;
    }
    notifyDataSetChanged();
  }

  public void setOnItemDismissListener(ItemTouchHelperAdapter listener) {
    this.itemTouchHelperAdapter = listener;
  }
}
