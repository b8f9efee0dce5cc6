package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.calvidex.cloudtools.network.JSONObject;
import com.calvidex.cloudtools.network.NetworkTools;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Base class for {@link android.support.v4.content.AsyncTaskLoader} objects which handles all network operations,
 * abstracting force to close problems and all generic network exceptions.
 */
public abstract class BaseLoader extends AsyncTaskLoader<Bundle> {

    static final String DETAIL_ERROR = "detail";
    protected static final String NON_FIELD_ERROR = "non_field_errors";
    protected final Context context;

    /**
     * Class {@link BaseLoader} constructor, retrieves and sets <code>context</code> for future network operations
     *
     * @param context Context used to retrieve address list and access network.
     */
    public BaseLoader(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * operation_status values: 0 success, 1 server error, 2 offline, 3 I/O or JSON failure, 4
     * security failure, 5 IllegalArgumentException or a 401 from isTokenValid.
     */
    @Override
    public Bundle loadInBackground() {
        Bundle bundle = new Bundle();
        boolean deviceOnline = NetworkTools.isOnline(context);
        if(deviceOnline){
            try {
                // If this throws, the bundle keeps any keys the subclass put in before failing,
                // with the error status added.
                bundle = internalLoadInBackground(bundle);
            } catch (IOException | JSONException e) {
                bundle.putInt("operation_status", 3);
                e.printStackTrace();
            } catch (GeneralSecurityException ex) {
                bundle.putInt("operation_status", 4 );
                ex.printStackTrace();
            } catch (IllegalArgumentException ex){
                bundle.putInt("operation_status", 5 );
                ex.printStackTrace();
            }
        }else{
            bundle.putInt("operation_status", 2);
        }
        return bundle;
    }

    /**
     * Specifies operations to be done in non UI threads, these operations will be related to real network
     * connection execution and other network operations. Use as an internal operation.
     *
     * @param initialBundle initial input data
     * @return a {@link Bundle} containing output data retrieved from the loader execution.
     * @throws IOException if the network operation fails.
     */
    public abstract Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException, IllegalArgumentException;

    /**
     * Retrieves the first available message from the server due to error, it examines the server message and retrieves the first error message.
     *
     * @param serverMessage a {@link JSONObject} containing Json message sent from server
     * @return the first error message available in the Json.
     */
    protected String getErrorMessage(JSONObject serverMessage, String ... containedWords) throws JSONException {
        // The keys are tried in the order given; the first one that is a key of the response and
        // found as a whole word in the JSON text supplies the message.
        String serverMessageString = serverMessage.toString();
        if(serverMessageString == null )
            serverMessageString = "";
        String errorMessage = "";
        for(int i = 0; i < containedWords.length; i++){
            String containedWord = containedWords[i];
            if(serverMessage.has(containedWord) && containExactWord(serverMessageString, containedWord)){
                // Setting i to the length ends the loop after the first match.
                i = containedWords.length;
                errorMessage = serverMessage.getString(containedWord);
            }
        }
        // Fewer than two characters, including the case where no key matched, falls back to the
        // generic message.
        if(errorMessage.length() < 2)
            errorMessage = "Ocurrió un error.";
        // Removes brackets and quotes, so a field error such as ["Required."] comes out as
        // Required.
        return errorMessage.replace("[","").replace("]","").replace("\"","");
    }

    private boolean containExactWord(String fullString, String partWord){
        // \b makes "email" match "email" but not "emails". The word is inserted unescaped, so keys
        // must not contain regex metacharacters.
        String pattern = "\\b"+partWord+"\\b";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(fullString);
        return m.find();
    }

    /**
     * Examines whether a Json reports an authorization error (status code 401)
     * @param errorMessageString error message from server
     * @param initialBundle bundle used by the loader class
     * @return whether the token is still valid, that is, the Json has no authorization error.
     */
    protected boolean isTokenValid(String errorMessageString, Bundle initialBundle) {
        // The result stays true if the text is not JSON or has no "status_code"; only an explicit
        // 401 counts as invalid.
        boolean validToken = true;
        JSONObject json;
        try {
            json = new JSONObject(errorMessageString);
            boolean tokenErrorMessage = json.getLong("status_code") == 401L;
            if (tokenErrorMessage)
                initialBundle.putInt("operation_status", 5);
            validToken = !tokenErrorMessage;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return validToken;
    }
}
