/*
 * Loads the user's orders and builds a PastOrder for each one. Each PastOrder holds the products
 * bought, a localized status label, a formatted date, an address line and the client's name and
 * logo. internalLoadInBackground makes one NetworkOperations.getPastOrders call, checks
 * request_status_code and walks server_response's "results" array. getOrderStatus and isPastOrder
 * turn the server status code into the label and the past/active flag. An order whose date cannot
 * be parsed, or whose order, product or client data throws JSONException, is skipped and the rest
 * are kept. On failure the token is checked before a "no items found" message is added.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.PastOrder;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.util.Utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Obtain the past orders
 * */
public class GetPastOrdersLoader extends BaseLoader{

    /**
     * Only the context is needed; getPastOrders receives nothing else.
     */
    public GetPastOrdersLoader(final Context context){
        super(context);
    }

    /**
     * Mutates and returns the given Bundle: "past_order_list" and status 0 on success. A failed
     * request with a valid token adds "error_message_first" and status 1, and nothing is added
     * here if isTokenValid returns false.
     */
    @Override
    public Bundle internalLoadInBackground(final Bundle args) throws IOException, JSONException,
            GeneralSecurityException{
        final Bundle results;
        String response;
        JSONObject responseJSON;
        JSONObject serverResponse;
        JSONArray resultsArray;
        boolean requestSuccess;

        results = args;

        response = NetworkOperations.getPastOrders(context);

        responseJSON = new JSONObject(response);

        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        serverResponse = responseJSON.getJSONObject("server_response");

        if(requestSuccess){
            PastOrder pastOrder;
            ArrayList<PastOrder> pastOrderArrayList;
            int count;

            resultsArray = serverResponse.getJSONArray("results");
            // An empty results array gives an empty list with status 0.
            count = resultsArray.length();

            pastOrderArrayList = new ArrayList<>();
            for(int i = 0; i < count; i++){

                JSONObject pastOrderObject;
                String dateRaw;
                String dateSubstring;
                SimpleDateFormat fmtFrom;
                SimpleDateFormat fmtTo;
                Date dateParsed;
                JSONObject addressObject;
                String street;
                String numExt;
                JSONObject colNode;
                String colName;
                String addressName;
                JSONObject order;

                pastOrderObject = resultsArray.getJSONObject(i);
                dateRaw = pastOrderObject.getString("date");
                // Keeps only the text before the first 'T', so the date part of a yyyy-MM-ddT...
                // timestamp is parsed and the time is dropped. A date with no 'T' makes indexOf
                // return -1 and substring throw StringIndexOutOfBoundsException. Neither catch
                // handles that, so the whole load fails.
                dateSubstring = dateRaw.substring(0, dateRaw.indexOf('T'));
                fmtFrom = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                try {
                    dateParsed = fmtFrom.parse(dateSubstring);
                    // fmtTo is assigned inside the try before the inner block formats with it. It
                    // rewrites the yyyy-MM-dd input as day-month-year in the device's default
                    // locale, while parsing uses Locale.US.
                    fmtTo = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                    // The address reads sit outside the inner try, and the outer handler only
                    // catches ParseException. A JSONException here is therefore caught by neither
                    // and ends the whole load rather than skipping this order.
                    addressObject = pastOrderObject.getJSONObject("user_address1");
                    street = addressObject.getString("street");
                    numExt = addressObject.getString("numext");
                    colNode = addressObject.getJSONObject("col_detail");
                    colName = colNode.getString("name");
                    addressName = addressObject.getString("name");

                    try {
                        // From here on, any JSONException in the order, its products or its client
                        // drops this entire order after printing the stack trace. Earlier and
                        // later orders are still added.
                        order = pastOrderObject.getJSONObject("order");
                        final JSONArray productsJSONArray;
                        final ArrayList<ProductShop> productsBought;

                        productsJSONArray = order.getJSONArray("detail");
                        productsBought = new ArrayList<>();

                        for(int k = 0; k < productsJSONArray.length(); k++){

                            JSONObject productJSONObject;
                            JSONObject productJSONObjectInternal;
                            long basketId;
                            String name;
                            int quantity;
                            long id;
                            double price;
                            String imageURL;
                            boolean hasPhoto;
                            ProductShop productShop;

                            productJSONObject = productsJSONArray.getJSONObject(k);
                            // basketId, name and quantity come from the top level of each product
                            // entry. id, price, image_size and has_photo come from its nested
                            // "product" object.
                            basketId = productJSONObject.getLong("id");
                            name = productJSONObject.getString("name");
                            quantity = productJSONObject.getInt("quantity");

                            productJSONObjectInternal = productJSONObject.getJSONObject("product");
                            id = productJSONObjectInternal.getLong("id");
                            price = productJSONObjectInternal.getDouble("price");
                            imageURL = productJSONObjectInternal.getString("image_size");
                            // image_size is expanded into a full URL by NetworkUtils.getImageURL
                            // before it reaches ProductShop.
                            imageURL = NetworkUtils.getImageURL(imageURL);
                            hasPhoto = productJSONObjectInternal.getBoolean("has_photo");
                            productShop = new ProductShop(basketId, id, name, quantity, price,
                                    imageURL, hasPhoto);

                            productsBought.add(productShop);

                        }

                        long orderId;
                        double orderTotal;
                        double deliveryPrice;
                        int payType;
                        String status;
                        String dateFormatted;
                        String payTypeStr;
                        String addressDetail;
                        long clientId;
                        String clientName;
                        String clientLogoURL;
                        JSONObject clientObject;

                        orderId = pastOrderObject.getLong("id");

                        dateFormatted = fmtTo.format(dateParsed);
                        status = pastOrderObject.getString("status");
                        payType = pastOrderObject.getInt("pay_type");
                        // "orderamount" is stored as the order total and "price" as the delivery
                        // price.
                        orderTotal = pastOrderObject.getDouble("orderamount");
                        deliveryPrice = pastOrderObject.getDouble("price");
                        payTypeStr = Utils.getPaymentMethod(payType);

                        // The address line is formatted from the placeholder_col string resource.
                        // Its three arguments are the street, numext and the col_detail name, in
                        // that order.
                        addressDetail = context.getString(R.string.placeholder_col,
                                street, numExt, colName);

                        clientObject = pastOrderObject.getJSONObject("client");
                        clientId = clientObject.getLong("pk");
                        clientName = clientObject.getString("name");
                        clientLogoURL = clientObject.getString("logo");
                        clientLogoURL = NetworkUtils.getImageURL(clientLogoURL);

                        // The raw status is used twice: getOrderStatus translates it for display,
                        // and isPastOrder uses it for the past/active flag. The flag therefore
                        // comes from the server code, not the label.
                        pastOrder = new PastOrder(clientId, clientName, clientLogoURL, dateFormatted,
                                getOrderStatus(status, context), addressName, addressDetail, orderId,
                                payTypeStr, deliveryPrice, orderTotal, productsBought, isPastOrder(status));
                        pastOrderArrayList.add(pastOrder);
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                    }

                }
                catch(ParseException e){
                    e.printStackTrace();
                }
            }

            results.putParcelableArrayList("past_order_list", pastOrderArrayList);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{

            final boolean isValid;

            isValid = isTokenValid(serverResponse.toString(), results);
            if(isValid){
                final String message;

                message = context.getResources().getString(R.string.error_no_items_found);
                results.putString("error_message_first", message);
                results.putInt("operation_status", 1);
            }

        }

        return results;

    }

    /**
     * Returns true if this order is an "order of the past" (it was completed some ago)
     * @param status the status to evaluate
     * @return if the order was completed or cancelled, returns true. If the order is active
     * returns false
     * */
    private boolean isPastOrder(final String status){
        // This is an exact, case-sensitive match on the two codes. Every other code yields false,
        // including "C2", which getOrderStatus also labels as delivered.
        return status.equals("FINISHED") || status.equals("CANCEL");
    }

    /**
     * Parses the string of status and returns a human readeable string in the current locale.
     *
     * @param status  the status to parse
     * @param context application context
     * @return a human readable states to represent in the UI
     */
    private static String getOrderStatus(String status, Context context) {
        final Resources res;

        res = context.getResources();
        // Maps known server codes to string resources; for example, "D1" becomes the
        // status_asigned text in the current locale. "C2" and "FINISHED" share the delivered
        // label. Any unknown code falls to default and is returned unchanged.
        switch (status) {
            case "R":
                status = res.getString(R.string.status_received);
                break;
            case "D1":
                status = res.getString(R.string.status_asigned);
                break;
            case "D2":
                status = res.getString(R.string.status_received_by_deliver_man);
                break;
            case "R1":
                status = res.getString(R.string.status_in_store);
                break;
            case "R2":
                status = res.getString(R.string.status_on_the_way);
                break;
            case "C1":
                status = res.getString(R.string.status_in_address);
                break;
            case "C2":
            case "FINISHED":
                status = res.getString(R.string.status_delivered);
                break;
            case "CANCEL":
                status = res.getString(R.string.status_cancelled);
                break;
            default:
                break;
        }

        return status;
    }

}
