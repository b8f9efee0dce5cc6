/*
 * Uploads a new avatar picture: it waits briefly, compresses the file, sends it for the given
 * avatar id and maps the server reply into the shared status codes. The bundle conventions are the
 * same as for the other loaders.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class ChangePictureLoader extends BasePictureLoader {

    final long avatarId;

    public ChangePictureLoader(Context context, long avatarId, String filePath) {
        super(context, filePath);
        this.avatarId = avatarId;
    }
    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        try {
            // Short pause before compressing and uploading the picture
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            // An interrupt is only logged, and the upload continues.
            ex.printStackTrace();
        }
        // Must run before the upload because it swaps filePath for the compressed copy's path.
        compressImage();
        String response = NetworkOperations.changeAvatarImage(avatarId, filePath, context);
        JSONObject rootNode = new JSONObject(response);
        boolean requestWasSuccessful = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestWasSuccessful) {
            initialBundle.putInt("operation_status", 0);
        } else {
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                // Falls back to "Ocurrió un error." when "detail" is absent or its text is shorter
                // than two characters.
                String errorMessage = getErrorMessage(serverResponse, "detail");
                initialBundle.putString("error_message_first", errorMessage);
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }
}
