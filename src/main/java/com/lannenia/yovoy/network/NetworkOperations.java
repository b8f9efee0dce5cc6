/*
 * Each public method builds a path, optional query and optional body, then calls request, which
 * puts the path under the API base URL from NetworkUtils, hands it to send and returns the
 * envelope as a string. send does all the HTTP work: timeouts, method, the optional token header,
 * a JSON or multipart body, reading the body from the error stream on 4xx and 5xx, and parsing it.
 * Calls block until the response is read, so they have to run off the Android main thread. A null
 * Context means the request carries no Authorization header. Transport failures surface as
 * IOException, a body that is not an object or array as JSONException.
 */
package com.lannenia.yovoy.network;

import android.content.Context;

import com.lannenia.yovoy.data.parcel.ProductShop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Calls to the app's REST backend. Every network method answers the envelope
 * {"request_status_code": 0 for 2xx else the HTTP code, "server_response": the body as JSON, {} when empty}.
 */
public class NetworkOperations {

    /** Key sent to the place text search. */
    static final String PLACES_API_KEY = "yovoy-places-key";

    /**
     * Charset used for query encoding, request bodies and decoding responses.
     */
    private static final String UTF_8 = "UTF-8";

    // ---- Auth and user ----

    public static String login(String email, String password, Context context) throws IOException, JSONException {
        // The Context is not passed on, so this request never carries a stored token.
        return request("POST", "/auth/login/", json("email", email, "password", password), null);
    }

    public static String loginFacebook(String accessToken, Context context) throws IOException, JSONException {
        return request("POST", "/auth/facebook/", json("access_token", accessToken), null);
    }

    public static String loginGoogle(String accessToken, Context context) throws IOException, JSONException {
        return request("POST", "/auth/google/", json("access_token", accessToken), null);
    }

    public static String addUser(String email, String password, Context context) throws IOException, JSONException {
        // terms_accepted comes from the locally stored flag, so setReadTermsService must have run
        // before this call for the server to see true.
        return request("POST", "/users/", json("email", email, "password", password,
                "terms_accepted", NetworkUtils.hasReadTermsService(context)), null);
    }

    public static String codeValidation(String code, Context context) throws IOException, JSONException {
        // Passing the Context attaches the stored token, which is how the server knows whose code
        // this is.
        return request("POST", "/users/me/validation-code/", json("code", code), context);
    }

    public static String resendCodeGet(Context context) throws IOException, JSONException {
        return request("GET", "/users/me/validation-code/", null, context);
    }

    /**
     * No Context parameter, so the request goes without a token.
     */
    public static String recoveryPassword(String email) throws IOException, JSONException {
        return request("POST", "/auth/password-recovery/", json("email", email), null);
    }

    public static String updatePassword(String oldPassword, String newPassword, Context context)
            throws IOException, JSONException {
        return request("POST", "/users/me/password/", json("old_password", oldPassword, "new_password", newPassword),
                context);
    }

    public static String validatePassword(String password, Context context) throws IOException, JSONException {
        return request("POST", "/users/me/password/validate/", json("password", password), context);
    }

    public static String userInfoGet(long userId, Context context) throws IOException, JSONException {
        return request("GET", "/users/" + userId + "/", null, context);
    }

    /**
     * @param gender the spinner position: 1 male, 2 female, else none.
     */
    public static String userInfoPut(long userId, String firstName, String lastName, String email, String phone,
                                     String birthdate, int gender, int sendPromo, Context context)
            throws IOException, JSONException {
        // For example gender 2 gives "F", while 0 or 3 give an empty string rather than JSON null.
        String sex = gender == 1 ? "M" : gender == 2 ? "F" : "";
        // Any nonzero sendPromo is sent as true, zero as false.
        return request("PUT", "/users/" + userId + "/", json("first_name", firstName, "last_name", lastName,
                "email", email, "phone", phone, "birthdate", birthdate, "sex", sex, "send_promo", sendPromo != 0),
                context);
    }

    public static String receivePromosViaEmail(Context context, boolean receivePromos) throws IOException, JSONException {
        // PATCH is sent as a POST with the override header by send.
        return request("PATCH", "/users/me/", json("send_promo", receivePromos), context);
    }

    public static String getNetworkAppVersion() throws IOException, JSONException {
        return request("GET", "/app/version/", null, null);
    }

    /**
     * Stores locally that the terms of service were read; the same preference as
     * {@link NetworkUtils#setReadTermsService(boolean, Context)}.
     */
    public static void setReadTermsService(boolean read, Context context) {
        NetworkUtils.setReadTermsService(read, context);
    }

    // ---- Addresses, cols, geocoding ----

    public static String addUserAddress(String addressName, String streetName, String numExt, String numInt,
                                        boolean corner, String street1, String street2, long colId,
                                        String reference, double latitude, double longitude, Context context)
            throws IOException, JSONException {
        // Shares its body with modifyUserAddressPut through address, so both send the same keys.
        return request("POST", "/addresses/", address(addressName, streetName, numExt, numInt, corner, street1,
                street2, colId, reference, latitude, longitude), context);
    }

    public static String modifyUserAddressPut(long idAddress, String name, String street, String numExt,
                                              String numInt, boolean corner, String street1, String street2,
                                              long colId, String reference, double latitude, double longitude,
                                              Context context) throws IOException, JSONException {
        return request("PUT", "/addresses/" + idAddress + "/", address(name, street, numExt, numInt, corner,
                street1, street2, colId, reference, latitude, longitude), context);
    }

    public static String modifyUserAddressDelete(long idAddress, Context context) throws IOException, JSONException {
        // No body; an empty response still comes back as {} in server_response.
        return request("DELETE", "/addresses/" + idAddress + "/", null, context);
    }

    /**
     * A failure other than 401 is answered as {"results": body, "status_code": code}, the shape its loader reads.
     */
    public static String retrieveUserAddress(Context context) throws IOException, JSONException {
        // Goes to send directly because the envelope has to be changed before it is turned into a
        // string.
        JSONObject envelope = send("GET", api("/addresses/"), null, context);
        int code = envelope.getInt("request_status_code");
        // For example a 500 with body {"detail":"x"} becomes server_response
        // {"results":{"detail":"x"},"status_code":500}; success (0) and 401 keep the body as it
        // came.
        if (code != 0 && code != 401)
            envelope.put("server_response", new JSONObject().put("results", envelope.get("server_response"))
                    .put("status_code", code));
        return envelope.toString();
    }

    public static String getAddressByClient(Context context, long clientId) throws IOException, JSONException {
        return request("GET", "/clients/" + clientId + "/addresses/", null, context);
    }

    public static String getCols(String colSearch, Context context) throws IOException, JSONException {
        // A null search becomes an empty one, and spaces are sent as plus signs.
        return request("GET", "/cols/?search=" + encode(colSearch), null, context);
    }

    public static String getAddressByPoint(double latitude, double longitude) throws IOException, JSONException {
        // Sent without a Context, so no token goes with it.
        return request("GET", "/geocode/reverse/?lat=" + latitude + "&lng=" + longitude, null, null);
    }

    /**
     * Place text search; a location bias is sent unless both coordinates are 0. ZERO_RESULTS gets an error_message.
     */
    public static String getAddressGoogle(String searchText, double latitude, double longitude)
            throws IOException, JSONException {
        // With latitude 0 and longitude 0 no bias is sent; otherwise the URL gains for example
        // "&location=19.43,-99.13&radius=20000".
        String url = NetworkUtils.getPlacesUrl() + "?query=" + encode(searchText)
                + (latitude == 0 && longitude == 0 ? "" : "&location=" + latitude + "," + longitude + "&radius=20000")
                + "&region=mx&language=es&key=" + PLACES_API_KEY;
        // A full URL outside the API base, so api is bypassed, and the null Context keeps the app
        // token out of this request.
        JSONObject envelope = send("GET", new URL(url), null, null);
        JSONObject places = envelope.optJSONObject("server_response");
        // Adds the message only when the service gave none, so callers can show error_message for
        // empty results as well as for errors.
        if (places != null && "ZERO_RESULTS".equals(places.optString("status")) && !places.has("error_message"))
            places.put("error_message", "Sin resultados.");
        return envelope.toString();
    }

    public static String addNoService(String email, double latitude, double longitude, String suggestion)
            throws IOException, JSONException {
        // Null email or suggestion is sent as JSON null through json.
        return request("POST", "/no-service/", json("email", email, "latitude", latitude, "longitude", longitude,
                "suggestion", suggestion), null);
    }

    // ---- Cards ----

    public static String addCard(Context context, String cardToken, String cardType, String cardName)
            throws IOException, JSONException {
        return request("POST", "/cards/", json("token", cardToken, "type", cardType, "name", cardName), context);
    }

    public static String modifyCard(Context context, long cardId, String cardType, String cardToken, String cardName)
            throws IOException, JSONException {
        // The parameter order differs from addCard (type before token) but the body keys are the
        // same.
        return request("PUT", "/cards/" + cardId + "/", json("token", cardToken, "type", cardType, "name", cardName),
                context);
    }

    public static String deleteCard(Context context, long cardId) throws IOException, JSONException {
        return request("DELETE", "/cards/" + cardId + "/", null, context);
    }

    public static String getCardList(Context context) throws IOException, JSONException {
        return request("GET", "/cards/", null, context);
    }

    // ---- Shopping cart ----

    public static String getShoppingCart(Context context, long clientId) throws IOException, JSONException {
        return request("GET", "/clients/" + clientId + "/cart/", null, context);
    }

    public static String addShoppingCart(Context context, long clientId, ArrayList<ProductShop> products)
            throws IOException, JSONException {
        // Each product becomes {"product": id, "quantity": n} and the whole array is the body; an
        // empty list sends [], a null list throws NullPointerException in the loop.
        JSONArray items = new JSONArray();
        for (ProductShop product : products)
            items.put(json("product", product.getProductId(), "quantity", product.getQuantity()));
        return request("POST", "/clients/" + clientId + "/cart/", items, context);
    }

    public static String modifyShoppingCart(Context context, long clientId, long basketId, int quantity,
                                            boolean delete) throws IOException, JSONException {
        String path = "/clients/" + clientId + "/cart/" + basketId + "/";
        // When delete is true the quantity is ignored and no body is sent.
        return delete ? request("DELETE", path, null, context)
                : request("PATCH", path, json("quantity", quantity), context);
    }

    // ---- Orders ----

    public static String checkout(Context context, long clientId, String addressId, int payType, double payWith,
                                  String cardId, String observations) throws IOException, JSONException {
        // addressId and cardId are strings here; a null one is sent as JSON null.
        return request("POST", "/clients/" + clientId + "/checkout/", json("id_address", addressId,
                "pay_type", payType, "pay_with", payWith, "card", cardId, "observations", observations), context);
    }

    public static String cancelService(long orderId, String comment, Context context) throws IOException, JSONException {
        return request("POST", "/orders/" + orderId + "/cancel/", json("description", comment), context);
    }

    public static String rateService(long orderId, int rating, String comment, Context context)
            throws IOException, JSONException {
        return request("POST", "/orders/" + orderId + "/rate/", json("rate", rating, "comment", comment), context);
    }

    public static String repeatOrder(long serviceId, Context context) throws IOException, JSONException {
        // A POST with no body, so send sets no Content-Type and writes nothing.
        return request("POST", "/orders/" + serviceId + "/repeat/", null, context);
    }

    public static String getServiceStatus(long orderId, Context context) throws IOException, JSONException {
        return request("GET", "/orders/" + orderId + "/status/", null, context);
    }

    public static String getServiceDetail(Context context, long serviceId) throws IOException, JSONException {
        return request("GET", "/orders/" + serviceId + "/", null, context);
    }

    public static String getPastOrders(Context context) throws IOException, JSONException {
        return request("GET", "/orders/", null, context);
    }

    /**
     * Asks by the stored address when addressId is not -1, else by the point (guests too).
     */
    public static String getDeliveryCost(long clientId, long addressId, double latitude, double longitude,
                                         Context context) throws IOException, JSONException {
        // -1 marks no stored address: addressId 12 gives "id_address=12", while -1 with 19.4 and
        // -99.1 gives "lat=19.4&lng=-99.1".
        String query = addressId != -1 ? "id_address=" + addressId : "lat=" + latitude + "&lng=" + longitude;
        return request("GET", "/clients/" + clientId + "/delivery-cost/?" + query, null, context);
    }

    // ---- Favourites and products ----

    public static String addFavourite(long clientId, long productId, Context context) throws IOException, JSONException {
        return request("POST", "/clients/" + clientId + "/favourites/", json("product", productId), context);
    }

    public static String removeFavourite(long productId, Context context) throws IOException, JSONException {
        // Unlike addFavourite, the path carries no client id.
        return request("DELETE", "/favourites/" + productId + "/", null, context);
    }

    public static String getFavourites(Context context, long clientId) throws IOException, JSONException {
        return request("GET", "/clients/" + clientId + "/favourites/", null, context);
    }

    public static String getFavouritesAndRecommended(Context context, long clientId) throws IOException, JSONException {
        return request("GET", "/clients/" + clientId + "/recommended/", null, context);
    }

    public static String menuSectionList(long sectionId, long clientId) throws IOException, JSONException {
        // Sent without a Context, so product lists go without a token.
        return request("GET", "/clients/" + clientId + "/sections/" + sectionId + "/products/", null, null);
    }

    public static String searchProduct(String productSearch, long clientId) throws IOException, JSONException {
        return request("GET", "/clients/" + clientId + "/products/?search=" + encode(productSearch), null, null);
    }

    public static String sectionList(long businessId) throws IOException, JSONException {
        return request("GET", "/clients/" + businessId + "/sections/", null, null);
    }

    public static String sectionListOxxo() throws IOException, JSONException {
        // Same request as sectionList, with the business id fixed in code.
        return sectionList(54);
    }

    public static String sectionListReunion() throws IOException, JSONException {
        return sectionList(345);
    }

    // ---- Clients ----

    public static String getClients(double latitude, double longitude) throws IOException, JSONException {
        return request("GET", "/clients/?lat=" + latitude + "&lng=" + longitude, null, null);
    }

    public static String getClientsType(double latitude, double longitude, String clientType)
            throws IOException, JSONException {
        // Only clientType is URL-encoded; the coordinates go in as Java prints the doubles.
        return request("GET", "/clients/?lat=" + latitude + "&lng=" + longitude + "&client_type=" + encode(clientType),
                null, null);
    }

    // ---- Avatars ----

    public static String addAvatarImage(String filePath, Context context) throws IOException, JSONException {
        // A File body makes send build a multipart request; a missing file raises
        // FileNotFoundException in send before any body bytes are written.
        return request("POST", "/avatars/", new File(filePath), context);
    }

    public static String changeAvatarImage(long avatarId, String filePath, Context context)
            throws IOException, JSONException {
        return request("PUT", "/avatars/" + avatarId + "/", new File(filePath), context);
    }

    public static String getAvatarList(Context context) throws IOException, JSONException {
        return request("GET", "/avatars/", null, context);
    }

    // ---- Request helper ----

    private static JSONObject address(String name, String street, String numExt, String numInt, boolean corner,
                                      String street1, String street2, long colId, String reference,
                                      double latitude, double longitude) throws JSONException {
        // Key names shared by the add and modify address calls; the column id goes under "col".
        return json("name", name, "street", street, "numext", numExt, "numint", numInt, "corner", corner,
                "street1", street1, "street2", street2, "col", colId, "reference", reference,
                "latitude", latitude, "longitude", longitude);
    }

    /** Builds an object from key, value pairs; null values are sent as JSON null. */
    private static JSONObject json(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        // Pairs must alternate key and value: an odd count throws ArrayIndexOutOfBoundsException,
        // a non-String key ClassCastException, and a repeated key keeps the last value.
        for (int i = 0; i < pairs.length; i += 2)
            object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return object;
    }

    private static String encode(String text) throws IOException {
        // Null becomes an empty string; for example "café 5" is sent as "caf%C3%A9+5".
        return URLEncoder.encode(text == null ? "" : text, UTF_8);
    }

    private static URL api(String path) throws IOException {
        // The path is appended as is, so every path here starts with a slash.
        return new URL(NetworkUtils.getApiUrl() + path);
    }

    private static String request(String method, String path, Object body, Context context)
            throws IOException, JSONException {
        // Serialises the envelope; every public method that calls this returns that string
        // unchanged.
        return send(method, api(path), body, context).toString();
    }

    /**
     * Sends one request. body: null, a JSON object or array, or a File sent as multipart field "avatar". The
     * stored token goes in the Authorization header when a Context is given and a token is stored.
     */
    private static JSONObject send(String method, URL url, Object body, Context context)
            throws IOException, JSONException {
        // Opening the connection does not contact the server yet; that happens at getOutputStream
        // or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // 15 s to connect, 30 s between reads; either limit throws SocketTimeoutException,
            // which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if ("PATCH".equals(method)) {
                // HttpURLConnection knows no PATCH; the backend honours the override header.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method);
            }
            connection.setRequestProperty("Accept", "application/json");
            // The token is read again for every request, so one stored after login is used from
            // the next call on.
            String token = context == null ? null : NetworkUtils.getAuthorizationToken(context);
            // An empty stored token is treated as no token.
            if (token != null && !token.isEmpty())
                connection.setRequestProperty("Authorization", "Token " + token);
            if (body != null) {
                byte[] bytes;
                if (body instanceof File) {
                    // Hex of System.nanoTime, so each request gets its own boundary; the boundary
                    // marks where the file part ends.
                    String boundary = "----yovoy" + Long.toHexString(System.nanoTime());
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    File file = (File) body;
                    // Guessed from the file name, so "a.png" gives image/png; an unknown extension
                    // falls back to application/octet-stream.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    ByteArrayOutputStream multipart = new ByteArrayOutputStream();
                    multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                            + "\r\n\r\n").getBytes(UTF_8));
                    // The whole file is copied into memory before anything is sent, so the length
                    // is known when writing.
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, multipart);
                    }
                    // The boundary with a trailing "--" closes the multipart body.
                    multipart.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
                    bytes = multipart.toByteArray();
                } else {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // JSONObject and JSONArray both print compact JSON from toString.
                    bytes = body.toString().getBytes(UTF_8);
                }
                // Must be set before getOutputStream, which otherwise throws.
                connection.setDoOutput(true);
                // Closing the stream finishes the body before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // Sends the request if it has not gone yet and blocks until the status line arrives.
            int code = connection.getResponseCode();
            // For 4xx and 5xx the body is only in the error stream, where getInputStream would
            // throw; the error stream may be null, which the next check handles.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, text);
                } finally {
                    in.close();
                }
            }
            // Trimmed so a body of only whitespace counts as empty.
            String responseBody = text.toString(UTF_8).trim();
            // An empty body becomes {}; text that is not an object or array, such as a bare word
            // or number, parses to another type and is rejected next.
            Object response = responseBody.isEmpty() ? new JSONObject() : new JSONTokener(responseBody).nextValue();
            if (!(response instanceof JSONObject) && !(response instanceof JSONArray))
                throw new JSONException(String.format(Locale.US, "HTTP %d: not JSON", code));
            // 200, 201 and 204 all map to 0; any other code is kept, for example 404 stays 404
            // with the parsed error body.
            return new JSONObject().put("request_status_code", code / 100 == 2 ? 0 : code)
                    .put("server_response", response);
        } finally {
            // Runs on every path, including thrown exceptions, so no connection is left open.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 at the end of the stream; neither stream is
        // closed here.
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);
    }
}
