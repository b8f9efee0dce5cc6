/*
 * Provides the shared floating quantity menu for product grid fragments. A tap on an available
 * product makes the subclass hide that product and position the menu over it. The minus and plus
 * buttons then change the product's quantity, and the info or basket controls close the menu and
 * hand the product to the host activity. The product being edited travels as the menu view's tag,
 * and its quantity is reset to 1 each time the menu opens. A local back-press broadcast closes an
 * open menu first and otherwise returns control to the activity.
 */
package com.lannenia.yovoy.fragment.products;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.fragment.BaseFragment;
import com.lannenia.yovoy.ui.ProductsActivity;
import com.squareup.picasso.Picasso;

public abstract class BaseProductFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, onClick ignores
     * every tap, including product taps.
     */
    private OnProductAction mListener;
    /**
     * Stays null until a subclass calls setupCircleWidget, which is why hideCircularMenu checks it
     * before use.
     */
    private View circleWidget;
    /**
     * Shows the quantity and, because its id is tv_circle_basket, also acts as the add-to-basket
     * button.
     */
    private TextView tvCartQuantity;
    private ImageView btnProductMenu;
    private BackPressedReceiver mHandlerMessageBroadcastReceiver;

    /**
     * Implementations must open the menu through showBaseCircle, passing the product taken from
     * the tapped view's tag.
     */
    protected abstract void showCircleLayout(View v);
    /**
     * Implementations make every filled product slot visible again, undoing the hiding done when
     * the menu opened.
     */
    protected abstract void restoreVisibility();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here means every later listener call can assume the host implements both
        // callbacks.
        if (activity instanceof OnProductAction) {
            mListener = (OnProductAction) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnProductAction");
        }
        //LocalBroadcast
        mHandlerMessageBroadcastReceiver = new BackPressedReceiver();
    }

    @Override
    public void onClick(View v) {
        // Read before the switch; it is null until a menu has been opened, but only the menu cases
        // below use it.
        final ProductAvailable productAvailable = (ProductAvailable) circleWidget.getTag();
        int currentQuantity;
        if (mListener != null) {
            switch (v.getId()){
                case R.id.btn_circle_less:
                    currentQuantity = productAvailable.getQuantity();
                    // The quantity never drops below 1: at 1 a minus tap leaves it unchanged and
                    // only redraws it.
                    if(currentQuantity > 1)
                        productAvailable.setQuantity(--currentQuantity);
                    tvCartQuantity.setText(String.valueOf(productAvailable.getQuantity()));
                    break;
                case R.id.btn_circle_info:
                    hideCircularMenu();
                    mListener.showProductInfo(productAvailable);
                    break;
                case R.id.btn_circle_more:
                    currentQuantity = productAvailable.getQuantity();
                    // There is no upper bound: each tap adds one, so 3 becomes 4.
                    productAvailable.setQuantity(++currentQuantity);
                    tvCartQuantity.setText(String.valueOf(productAvailable.getQuantity()));
                    break;
                case R.id.tv_circle_basket:
                    hideCircularMenu();
                    mListener.addProductToBasket(productAvailable);
                    break;
                default:
                    //Main product touch
                    ProductAvailable product = (ProductAvailable)v.getTag();
                    if(product != null && product.isAvailable()){
                        // Restoring first makes a previously hidden product reappear when a
                        // different product is tapped while the menu is open.
                        restoreVisibility();
                        showCircleLayout(v);
                    }
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    protected void showBaseCircle(String imageURL, float translationX, float translationY,
                                    ProductAvailable productAvailable){
        Picasso.with(context)
                .load(imageURL)
                .into(btnProductMenu);
        circleWidget.setTranslationX(translationX);
        circleWidget.setTranslationY(translationY);
        circleWidget.setVisibility(View.VISIBLE);
        circleWidget.setTag(productAvailable);

        // Opening the menu always starts the count at 1, discarding any quantity left on the
        // product from an earlier opening.
        productAvailable.setQuantity(1);
        tvCartQuantity.setText(String.valueOf(productAvailable.getQuantity()));
    }

    protected void setupCircleWidget(View view) {
        circleWidget = view.findViewById(R.id.root_circle);
        btnProductMenu    = (ImageView) view.findViewById(R.id.btn_product_menu);
        ImageButton btnCircleLess   = (ImageButton) view.findViewById(R.id.btn_circle_less);
        ImageButton btnCircleMore   = (ImageButton) view.findViewById(R.id.btn_circle_more);
        ImageButton btnCircleInfo   = (ImageButton) view.findViewById(R.id.btn_circle_info);
        tvCartQuantity = (TextView) view.findViewById(R.id.tv_circle_basket);

        btnCircleLess.setOnClickListener(this);
        btnCircleMore.setOnClickListener(this);
        btnCircleInfo.setOnClickListener(this);
        // The quantity text shares this click handler, so tapping it adds the product to the
        // basket.
        tvCartQuantity.setOnClickListener(this);
    }

    /**
     * Returns true only when the menu was open and is now closed; BackPressedReceiver uses this to
     * tell whether the back press was consumed.
     */
    private boolean hideCircularMenu(){
        boolean hidden = false;
        if(circleWidget != null && circleWidget.getVisibility() == View.VISIBLE) {
            circleWidget.setVisibility(View.INVISIBLE);
            restoreVisibility();
            hidden = true;
        }
        return hidden;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a paused fragment never reacts to back presses.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mHandlerMessageBroadcastReceiver,
                        new IntentFilter("com.lannenia.yovoy.BACK_PRESSED_RECEIVED"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mHandlerMessageBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Closing the menu on each visibility change keeps it from staying open on a page that is
        // swiped away.
        hideCircularMenu();
    }

    //BroadcastReceiver
    public class BackPressedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Several fragments may be resumed at once, so only the one visible to the user acts;
            // if it had no open menu, the activity's own back handling continues.
            if(getUserVisibleHint() && !hideCircularMenu()){
                ((ProductsActivity)getActivity()).continueBackPressed();
            }
        }
    }

    /**
     * Host callbacks; each receives the product carrying the quantity chosen in the menu.
     */
    public interface OnProductAction{
        void addProductToBasket(ProductAvailable product);
        void showProductInfo(ProductAvailable product);
    }

    /**
     * Edits the existing layout params in place, and does nothing when the menu image or its
     * params are missing.
     */
    protected void setCircleImageSize(int sizePx){
        if(btnProductMenu != null) {
            final ViewGroup.LayoutParams buttonParams = btnProductMenu.getLayoutParams();
            if(buttonParams != null){
                buttonParams.height = sizePx;
                buttonParams.width = sizePx;
            }
        }
    }

    /**
     * Returns the negative menu width, so adding it to the screen width right-aligns the menu: a
     * width of 1080 and a menu of 300 give x = 780.
     */
    protected int getCircleWidgetMargin(){
        final int width = circleWidget.getWidth();
        return - width;
    }

}
