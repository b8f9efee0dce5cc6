/*
 * Retrieves the user's saved cards and stores them under card_list as Card parcelables, built from
 * each element's id, name, type and last_four, with operation_status 0. When request_status_code
 * is not 0 and isTokenValid accepts the response, the generic localized no-items message is stored
 * with operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Loads a list with the cards and his info.
 */
public class GetCardLoader extends BaseLoader {
    public GetCardLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {

        String result = NetworkOperations.getCardList(getContext());
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;
        // server_response is read as an array before branching, so a failure reply must also parse
        // as an array. Its text is what isTokenValid receives.
        JSONArray serverResponse = jsonObject.getJSONArray("server_response");
        if (requestSuccess) {

            ArrayList<Card> mCards = new ArrayList<>();
            for (int i = 0; i < serverResponse.length(); i++) {
                JSONObject internal = serverResponse.getJSONObject(i);
                long id = internal.getLong("id");
                String last_four = internal.getString("last_four");
                String type = internal.getString("type");
                String name = internal.getString("name");
                // The Card constructor takes name before type, with last_four last, which is a
                // different order from the reads above.
                Card card = new Card(id, name, type, last_four);
                mCards.add(card);
            }
            bundle.putParcelableArrayList("card_list", mCards);
            bundle.putInt("operation_status", 0);

        } else {
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {

                // The server's failure content is not shown to the user; the same localized
                // message is used for every accepted failure.
                String errorMessage = context.getResources().getString(R.string.error_no_items_found);
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
