/*
 * Sends a checkout request built from the values given at construction and turns the server's
 * reply into a result bundle. internalLoadInBackground treats a request_status_code of 0 as
 * success. In that case it stores the order id, the pay type and the sum of the order amount and
 * the delivery price, formatted as a string, with operation_status 0. Otherwise the
 * server_response text goes to isTokenValid first. Only when that returns true does it collect an
 * error message from the listed field keys and set operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;

import org.json.JSONException;

/**
 * Loads a bundle after a checkout is passed
 */
public class CheckoutLoader extends BaseLoader {

    /**
     * Checkout parameters are fixed at construction and passed unchanged, in this order, to
     * NetworkOperations.checkout on the background thread.
     */
    final long clientId;
    final String addressId;
    final int payType;
    final double payWith;
    final String cardId;
    final String observations;

    public CheckoutLoader(Context context, long clientId, String addressId, int payType,
                          double payWith, String cardId,String observations) {
        super(context);
        this.clientId = clientId;
        this.addressId = addressId;
        this.payType = payType;
        this.payWith = payWith;
        this.cardId = cardId;
        this.observations= observations;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {

        String result = NetworkOperations.checkout(context, clientId, addressId, payType, payWith,
                cardId,observations);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestSuccess) {
            long id = serverResponse.getLong("id");
            String orderAmount = serverResponse.getString("orderamount");
            String orderDeliveryCost = serverResponse.getString("price");

            float order = 0.0f;
            float deliveryCost = 0.0f;

            // Both amounts arrive as strings. If either fails to parse, the stack trace is printed
            // and that value stays 0, along with the delivery cost if parsing stopped first, so a
            // total is still produced.
            try {
                order = Float.parseFloat(orderAmount);
                deliveryCost = Float.parseFloat(orderDeliveryCost);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            float total = order + deliveryCost;

            // The "#.00" pattern always prints two decimals but no forced leading zero. For
            // example, 12.5 + 3.0 gives "15.50" and 0.5 gives ".50".
            DecimalFormat df = new DecimalFormat("#.00");

            bundle.putInt("checkout_pay_type", payType);
            bundle.putLong("id", id);
            // The "orderamount" key holds the order amount plus the delivery cost, not the raw
            // orderamount field.
            bundle.putString("orderamount", df.format(total));
            bundle.putInt("operation_status", 0);
        } else {
            // When isTokenValid returns false, neither error_message_first nor operation_status is
            // written here, so the bundle comes back without a status from this method.
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = getErrorMessage(serverResponse, "non_field_errors",
                        "id_address", "pay_type", "observations", "pay_with","detail");
                bundle.putString("error_message_first", errorMessage);

                bundle.putInt("operation_status", 1);
            }
        }

        return bundle;
    }
}
