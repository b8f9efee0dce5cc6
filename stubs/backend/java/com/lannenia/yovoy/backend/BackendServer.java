/*
 * Stand-in for the app's REST backend (and for the place text search it uses), for tests and local tries only.
 * It is a test source: it is never shipped in the app. In-memory, seeded from backend-seed.json, on the loopback.
 */
package com.lannenia.yovoy.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Small REST server standing in for the app's backend: accounts and tokens, codes, addresses, stores and their
 * coverage, shelves, products, favourites, carts, delivery cost, checkout, orders, cards (as tokens), avatars,
 * reverse geocoding and a place text search. Routes: /api/v1/..., /maps/api/place/...,
 * /media/..., and the control calls under /_test/....
 */
public class BackendServer {

    private static final String API = "/api/v1";
    private static final String PLACES = "/maps/api/place/textsearch/json";
    private static final String DIRECTIONS = "/maps/api/directions/json";
    private static final List<String> STATUSES = Arrays.asList("R", "D1", "D2", "R1", "R2", "C1", "C2", "FINISHED");
    private static final String NOT_FOUND = "No encontrado.";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();

    private final Map<String, Map<Long, JSONObject>> db = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Set<String> seedMedia = new HashSet<>();
    private final Map<Long, Boolean> openOverrides = new HashMap<>();
    private String clock;
    private int androidVersion;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        addRoutes();
        reset();
    }

    // ---- Control API for tests in the same JVM ----

    /** Starts a server on the loopback; port 0 picks a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String apiUrl() {
        return host() + API;
    }

    public String placesUrl() {
        return host() + PLACES;
    }

    public String directionsUrl() {
        return host() + DIRECTIONS;
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Drops every change and loads the seed again. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves an order to its next status (R, D1, D2, R1, R2, C1, C2, FINISHED) and returns it. */
    public synchronized String advanceOrder(long orderId) {
        JSONObject order = table("orders").get(orderId);
        if (order == null)
            throw new IllegalArgumentException("No order " + orderId);
        int index = STATUSES.indexOf(order.optString("status"));
        if (index >= 0 && index < STATUSES.size() - 1) {
            set(order, "status", STATUSES.get(index + 1));
            set(order, "status_changed_at", System.currentTimeMillis());
        }
        return order.optString("status");
    }

    /** The user's current e-mail validation code, making one if none is pending. */
    public synchronized String validationCode(long userId) {
        JSONObject user = table("users").get(userId);
        if (user == null)
            throw new IllegalArgumentException("No user " + userId);
        if (str(user, "code").isEmpty())
            set(user, "code", newCode());
        return str(user, "code");
    }

    /** Forces a store open or closed, whatever its hours. */
    public synchronized void setOpen(long clientPk, boolean open) {
        openOverrides.put(clientPk, open);
    }

    /** Sets the clock the opening hours are checked against ("HH:mm"); null uses the real time of Mexico City. */
    public synchronized void setClock(String time) {
        clock = time;
    }

    /** Sets the Android version code the server announces. */
    public synchronized void setAppVersion(int versionCode) {
        androidVersion = versionCode;
    }

    /** The points of the "no service here" requests received, oldest first. */
    public synchronized List<String> noServicePoints() throws JSONException {
        List<String> points = new ArrayList<>();
        for (JSONObject request : table("no_service").values())
            points.add(request.getString("point"));
        return points;
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Backend stand-in at " + backend.apiUrl() + " (places " + backend.placesUrl() + ")");
    }

    // ---- Seed ----

    private void load() throws IOException, JSONException {
        String text;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json")) {
            text = in != null ? new String(readAll(in), StandardCharsets.UTF_8)
                    : new String(Files.readAllBytes(Paths.get("stubs/backend/resources/backend-seed.json")),
                    StandardCharsets.UTF_8);
        }
        JSONObject seed = new JSONObject(text);
        db.clear();
        lastIds.clear();
        media.clear();
        seedMedia.clear();
        openOverrides.clear();
        clock = seed.isNull("clock") ? null : seed.getString("clock");
        androidVersion = seed.getInt("android_version");
        for (String name : new String[]{"states", "cities", "cols", "streets", "places", "anaqueles", "clients",
                "sections", "products", "users", "addresses", "cards", "favourites", "orders", "cart", "avatars",
                "no_service"}) {
            Map<Long, JSONObject> rows = table(name);
            JSONArray array = seed.optJSONArray(name);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                long id = row.has("pk") ? row.getLong("pk") : row.has("id") ? row.getLong("id") : rows.size() + 1;
                if (!row.has("pk"))
                    row.put("id", id);
                rows.put(id, row);
                lastIds.put(name, Math.max(id, lastIds.getOrDefault(name, 0L)));
            }
        }
        for (JSONObject user : table("users").values())
            for (JSONObject phone : objects(user.getJSONArray("phones")))
                lastIds.put("phones", Math.max(phone.getLong("id"), lastIds.getOrDefault("phones", 0L)));
        for (JSONObject client : table("clients").values())
            seedMedia.add(client.getString("logo"));
        for (JSONObject product : table("products").values())
            seedMedia.add(product.getString("image_size"));
        for (JSONObject section : table("sections").values())
            seedMedia.addAll(Arrays.asList(section.getString("icon"), section.getString("icon_active")));
        for (JSONObject anaquel : table("anaqueles").values())
            seedMedia.add(anaquel.getString("image_android"));
        seedMedia.remove("");
        for (JSONObject order : table("orders").values()) {
            // Seed orders name their address and products; the snapshot and the amounts are computed here.
            JSONObject client = table("clients").get(order.getLong("client"));
            JSONObject address = table("addresses").get(order.getLong("address"));
            JSONArray lines = new JSONArray();
            double amount = 0;
            for (JSONObject line : objects(order.getJSONArray("lines"))) {
                JSONObject product = table("products").get(line.getLong("product"));
                lines.put(line(product, line.getInt("quantity")));
                amount += product.getDouble("price") * line.getInt("quantity");
            }
            set(order, "lines", lines);
            set(order, "user_address1", addressJson(address));
            set(order, "orderamount", amount);
            set(order, "price", deliveryPrice(client, address.getDouble("lat"), address.getDouble("lng")));
            set(order, "status_changed_at", Instant.parse(order.getString("date")).toEpochMilli());
        }
    }

    // ---- Routes ----

    private void addRoutes() {
        route("POST", "/auth/login/", this::login);
        route("POST", "/auth/facebook/", r -> socialLogin(r, "facebook"));
        route("POST", "/auth/google/", r -> socialLogin(r, "google"));
        route("POST", "/auth/password-recovery/", this::recoverPassword);
        route("POST", "/users/", this::addUser);
        route("GET", "/users/me/validation-code/", this::resendCode);
        route("POST", "/users/me/validation-code/", this::validateCode);
        route("POST", "/users/me/password/", this::updatePassword);
        route("POST", "/users/me/password/validate/", this::validatePassword);
        route("PATCH", "/users/me/", this::patchMe);
        route("GET", "/users/(\\d+)/", this::getUser);
        route("PUT", "/users/(\\d+)/", this::putUser);
        route("GET", "/avatars/", this::listAvatars);
        route("POST", "/avatars/", r -> saveAvatar(r, null));
        route("PUT", "/avatars/(\\d+)/", r -> saveAvatar(r, r.id(1)));
        route("GET", "/app/version/", r -> ok(obj("android_version", androidVersion)));
        route("GET", "/addresses/", this::listAddresses);
        route("POST", "/addresses/", r -> saveAddress(r, null));
        route("PUT", "/addresses/(\\d+)/", r -> saveAddress(r, r.id(1)));
        route("DELETE", "/addresses/(\\d+)/", this::deleteAddress);
        route("GET", "/cols/", this::searchCols);
        route("GET", "/geocode/reverse/", this::reverseGeocode);
        route("POST", "/no-service/", this::addNoService);
        route("GET", "/cards/", this::listCards);
        route("POST", "/cards/", r -> saveCard(r, null));
        route("PUT", "/cards/(\\d+)/", r -> saveCard(r, r.id(1)));
        route("DELETE", "/cards/(\\d+)/", this::deleteCard);
        route("GET", "/clients/", this::listClients);
        route("GET", "/clients/(\\d+)/addresses/", this::clientAddresses);
        route("GET", "/clients/(\\d+)/sections/", this::listSections);
        route("GET", "/clients/(\\d+)/sections/(\\d+)/products/", this::sectionProducts);
        route("GET", "/clients/(\\d+)/products/", this::searchProducts);
        route("GET", "/clients/(\\d+)/recommended/", this::recommended);
        route("GET", "/clients/(\\d+)/favourites/", this::listFavourites);
        route("POST", "/clients/(\\d+)/favourites/", this::addFavourite);
        route("DELETE", "/favourites/(\\d+)/", this::removeFavourite);
        route("GET", "/clients/(\\d+)/delivery-cost/", this::deliveryCost);
        route("GET", "/clients/(\\d+)/cart/", this::getCart);
        route("POST", "/clients/(\\d+)/cart/", this::replaceCart);
        route("PATCH", "/clients/(\\d+)/cart/(\\d+)/", r -> changeCartItem(r, false));
        route("DELETE", "/clients/(\\d+)/cart/(\\d+)/", r -> changeCartItem(r, true));
        route("POST", "/clients/(\\d+)/checkout/", this::checkout);
        route("GET", "/orders/", this::listOrders);
        route("GET", "/orders/(\\d+)/", r -> ok(orderJson(ownOrder(r))));
        route("GET", "/orders/(\\d+)/status/", this::orderStatus);
        route("POST", "/orders/(\\d+)/cancel/", this::cancelOrder);
        route("POST", "/orders/(\\d+)/rate/", this::rateOrder);
        route("POST", "/orders/(\\d+)/repeat/", this::repeatOrder);

        routes.add(new Route("GET", PLACES, this::placesSearch));
        routes.add(new Route("GET", DIRECTIONS, this::directions));
        routes.add(new Route("POST", "/_test/reset", r -> {
            reset();
            return ok(new JSONObject());
        }));
        routes.add(new Route("POST", "/_test/orders/(\\d+)/advance", r -> {
            if (!table("orders").containsKey(r.id(1)))
                throw fail(404, obj("detail", NOT_FOUND));
            return ok(obj("id", r.id(1), "status", advanceOrder(r.id(1))));
        }));
        routes.add(new Route("GET", "/_test/users/(\\d+)/code", r -> {
            if (!table("users").containsKey(r.id(1)))
                throw fail(404, obj("detail", NOT_FOUND));
            return ok(obj("code", validationCode(r.id(1))));
        }));
        routes.add(new Route("POST", "/_test/clients/(\\d+)/open", r -> {
            if (r.body().isNull("open"))
                openOverrides.remove(r.id(1));
            else
                openOverrides.put(r.id(1), r.body().getBoolean("open"));
            return ok(obj("pk", r.id(1), "is_open", isOpen(client(r.id(1)))));
        }));
        routes.add(new Route("POST", "/_test/clock", r -> {
            clock = r.body().isNull("time") ? null : r.body().getString("time");
            return ok(obj("time", clock == null ? JSONObject.NULL : clock));
        }));
        routes.add(new Route("POST", "/_test/app/version", r -> {
            androidVersion = r.body().getInt("android_version");
            return ok(obj("android_version", androidVersion));
        }));
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, API + path, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null)
                method = override.toUpperCase(Locale.ROOT);
            if ("GET".equals(method) && path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
                return;
            }
            Response response;
            synchronized (this) {
                response = dispatch(method, path, exchange);
            }
            byte[] bytes = response.body == null ? null : response.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(response.code, bytes == null ? -1 : bytes.length);
            if (bytes != null)
                exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private Response dispatch(String method, String path, HttpExchange exchange) {
        boolean pathKnown = false;
        try {
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (!matcher.matches())
                    continue;
                pathKnown = true;
                if (route.method.equals(method))
                    return route.handler.handle(new Request(exchange, matcher));
            }
            throw pathKnown ? fail(405, obj("detail", "Método no permitido."))
                    : fail(404, obj("detail", NOT_FOUND));
        } catch (Fail failure) {
            if (failure.body instanceof JSONObject)
                set((JSONObject) failure.body, "status_code", failure.code);
            return new Response(failure.code, failure.body);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(500, obj("detail", "Error del servidor: " + e, "status_code", 500));
        }
    }

    // ---- Auth and users ----

    private Response login(Request r) throws Exception {
        String email = str(r.body(), "email");
        for (JSONObject user : table("users").values())
            if (email.equalsIgnoreCase(str(user, "email")) && !str(user, "password").isEmpty()
                    && str(user, "password").equals(str(r.body(), "password")))
                return ok(session(user));
        throw fail(400, nonField("No es posible iniciar sesión con las credenciales proporcionadas."));
    }

    private Response socialLogin(Request r, String provider) throws Exception {
        String token = str(r.body(), "access_token");
        for (JSONObject user : table("users").values())
            if (provider.equals(str(user, "social_provider")) && !token.isEmpty()
                    && token.equals(str(user, "social_token")))
                return ok(session(user));
        throw fail(400, nonField("No fue posible verificar la cuenta con el proveedor."));
    }

    private JSONObject session(JSONObject user) throws JSONException {
        if (str(user, "token").isEmpty())
            set(user, "token", newToken());
        return obj("id", user.getLong("id"), "auth_token", user.getString("token"), "email", str(user, "email"),
                "validation_email", user.optBoolean("email_validated"), "is_valid_mail", !str(user, "email").isEmpty());
    }

    private Response recoverPassword(Request r) throws Exception {
        JSONObject user = userByEmail(str(r.body(), "email"));
        if (user == null || str(user, "password").isEmpty())
            throw fail(400, nonField("No hay una cuenta registrada con ese correo."));
        set(user, "reset_token", newToken());
        return ok(new JSONObject());
    }

    private Response addUser(Request r) throws Exception {
        JSONObject body = r.body();
        String email = str(body, "email").trim();
        if (!validEmail(email))
            throw fail(400, field("email", "Introduzca un correo válido."));
        if (userByEmail(email) != null)
            throw fail(400, field("email", "Ya existe un usuario con este correo."));
        if (str(body, "password").length() < 6)
            throw fail(400, field("password", "La contraseña debe tener al menos 6 caracteres."));
        if (!body.optBoolean("terms_accepted"))
            throw fail(400, field("terms_accepted", "Debe aceptar los términos y condiciones."));
        JSONObject user = insert("users", obj("email", email, "password", str(body, "password"), "first_name", "",
                "last_name", "", "birthdate", "", "sex", "", "send_promo", false, "terms_accepted", true,
                "email_validated", false, "code", newCode(), "phones", new JSONArray()));
        JSONObject session = session(user);
        set(session, "terms_accepted", true);
        return new Response(201, session);
    }

    private Response resendCode(Request r) throws Exception {
        JSONObject user = r.user();
        if (user.optBoolean("email_validated"))
            throw fail(400, obj("count", 0, "detail", "El código ya fue validado."));
        if (str(user, "email").isEmpty())
            throw fail(400, obj("count", 1, "detail", "La cuenta no tiene correo."));
        set(user, "code", newCode());
        return ok(obj("detail", "Código enviado."));
    }

    private Response validateCode(Request r) throws Exception {
        JSONObject user = r.user();
        String code = str(r.body(), "code").trim();
        if (!user.optBoolean("email_validated") && (code.isEmpty() || !code.equals(str(user, "code"))))
            throw fail(400, nonField("El código es incorrecto."));
        set(user, "email_validated", true);
        set(user, "code", "");
        return ok(obj("validation_email", true));
    }

    private Response updatePassword(Request r) throws Exception {
        JSONObject user = r.user();
        if (str(user, "password").isEmpty() || !str(user, "password").equals(str(r.body(), "old_password")))
            throw fail(400, obj("detail", "La contraseña actual es incorrecta."));
        if (str(r.body(), "new_password").length() < 6)
            throw fail(400, obj("detail", "La nueva contraseña debe tener al menos 6 caracteres."));
        set(user, "password", str(r.body(), "new_password"));
        // The session's token stays valid: the app saves the rest of the profile at the same time.
        return ok(obj("token", user.getString("token")));
    }

    private Response validatePassword(Request r) throws Exception {
        JSONObject user = r.user();
        if (str(user, "password").isEmpty() || !str(user, "password").equals(str(r.body(), "password")))
            throw fail(400, field("password", "Contraseña incorrecta."));
        return ok(new JSONObject());
    }

    private Response patchMe(Request r) throws Exception {
        JSONObject user = r.user();
        if (!(r.body().opt("send_promo") instanceof Boolean))
            throw fail(400, field("send_promo", "Debe ser verdadero o falso."));
        set(user, "send_promo", r.body().getBoolean("send_promo"));
        return ok(obj("send_promo", user.getBoolean("send_promo")));
    }

    private Response getUser(Request r) throws Exception {
        JSONObject user = r.user();
        if (user.getLong("id") != r.id(1))
            throw fail(404, obj("detail", NOT_FOUND));
        return ok(userJson(user));
    }

    private Response putUser(Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject body = r.body();
        if (user.getLong("id") != r.id(1))
            throw fail(404, obj("detail", NOT_FOUND));
        String birthdate = str(body, "birthdate").trim();
        if (!birthdate.isEmpty()) {
            LocalDate date;
            try {
                String[] parts = birthdate.split("-");
                date = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (RuntimeException e) {
                throw fail(400, field("birthdate", "Fecha con formato erróneo."));
            }
            if (date.isAfter(LocalDate.now()))
                throw fail(400, field("birthdate", "La fecha no puede ser futura."));
            birthdate = date.toString();
        }
        if (str(body, "first_name").trim().isEmpty())
            throw fail(400, field("first_name", "Este campo no puede estar en blanco."));
        if (str(body, "last_name").trim().isEmpty())
            throw fail(400, field("last_name", "Este campo no puede estar en blanco."));
        String email = str(body, "email").trim().isEmpty() ? str(user, "email") : str(body, "email").trim();
        if (!validEmail(email))
            throw fail(400, field("email", "Introduzca un correo válido."));
        JSONObject owner = userByEmail(email);
        if (owner != null && owner != user)
            throw fail(400, field("email", "Ya existe un usuario con este correo."));
        String phone = str(body, "phone").trim();
        if (!phone.isEmpty() && !phone.matches("\\d{8,15}"))
            throw fail(400, field("phone", "Introduzca un número de 8 a 15 dígitos."));
        set(user, "first_name", str(body, "first_name").trim());
        set(user, "last_name", str(body, "last_name").trim());
        if (!email.equalsIgnoreCase(str(user, "email"))) {
            // A new address must be validated again.
            set(user, "email", email);
            set(user, "email_validated", false);
            set(user, "code", newCode());
        }
        if (!birthdate.isEmpty())
            set(user, "birthdate", birthdate);
        String sex = str(body, "sex");
        set(user, "sex", sex.equals("M") || sex.equals("F") ? sex : "");
        set(user, "send_promo", body.optBoolean("send_promo"));
        JSONArray phones = user.getJSONArray("phones");
        if (!phone.isEmpty() && (phones.length() == 0
                || !phone.equals(phones.getJSONObject(phones.length() - 1).getString("number"))))
            phones.put(obj("id", nextId("phones"), "number", phone));
        return ok(userJson(user));
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject avatar = user.has("avatar") ? table("avatars").get(user.getLong("avatar")) : null;
        return obj("id", user.getLong("id"), "first_name", str(user, "first_name"), "last_name", str(user, "last_name"),
                "email", str(user, "email"), "birthdate", str(user, "birthdate"), "sex", str(user, "sex"),
                "send_promo", user.optBoolean("send_promo"), "phones", user.getJSONArray("phones"),
                "avatar", avatar == null ? JSONObject.NULL : avatarJson(avatar),
                "validation_email", user.optBoolean("email_validated"), "is_valid_mail", !str(user, "email").isEmpty());
    }

    // ---- Avatars and media ----

    private Response listAvatars(Request r) throws Exception {
        JSONObject user = r.user();
        JSONArray list = new JSONArray();
        if (user.has("avatar"))
            list.put(avatarJson(table("avatars").get(user.getLong("avatar"))));
        return ok(list);
    }

    private Response saveAvatar(Request r, Long avatarId) throws Exception {
        JSONObject user = r.user();
        JSONObject avatar = avatarId == null ? null : table("avatars").get(avatarId);
        if (avatarId != null && (avatar == null || avatar.getLong("user") != user.getLong("id")))
            throw fail(404, obj("detail", NOT_FOUND));
        byte[] file = r.multipartFile("avatar");
        String extension = file == null ? null : imageExtension(file);
        if (extension == null)
            throw fail(400, field("avatar", "Suba una imagen válida: el archivo no es una imagen o está dañado."));
        if (avatar == null) {
            avatar = insert("avatars", obj("user", user.getLong("id")));
            if (user.has("avatar"))
                table("avatars").remove(user.getLong("avatar"));
            set(user, "avatar", avatar.getLong("id"));
        }
        String path = "avatars/" + user.getLong("id") + "-" + avatar.getLong("id") + "-" + newCode() + extension;
        media.remove(avatar.optString("path"));
        media.put(path, file);
        set(avatar, "path", path);
        return new Response(avatarId == null ? 201 : 200, avatarJson(avatar));
    }

    private JSONObject avatarJson(JSONObject avatar) throws JSONException {
        return obj("id", avatar.getLong("id"), "avatar_url", avatar.getString("path"));
    }

    private static String imageExtension(byte[] file) {
        if (file.length > 8 && (file[0] & 0xff) == 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G')
            return ".png";
        if (file.length > 3 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8 && (file[2] & 0xff) == 0xff)
            return ".jpg";
        if (file.length > 6 && file[0] == 'G' && file[1] == 'I' && file[2] == 'F')
            return ".gif";
        if (file.length > 12 && new String(file, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP"))
            return ".webp";
        return null;
    }

    private void serveMedia(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = media.get(path);
            if (bytes == null && seedMedia.contains(path)) {
                // Seed art is a plain tile whose colour comes from its path.
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = new Color(path.hashCode() & 0xffffff).getRGB();
                for (int x = 0; x < 64; x++)
                    for (int y = 0; y < 64; y++)
                        image.setRGB(x, y, rgb);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                bytes = png.toByteArray();
                media.put(path, bytes);
            }
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String extension = imageExtension(bytes);
            exchange.getResponseHeaders().set("Content-Type", "image/" + (extension == null ? "png"
                    : extension.substring(1).replace("jpg", "jpeg")));
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    // ---- Addresses, cols, geocoding ----

    private Response listAddresses(Request r) throws Exception {
        JSONObject user = r.user();
        JSONArray results = new JSONArray();
        for (JSONObject address : table("addresses").values())
            if (address.getLong("user") == user.getLong("id"))
                results.put(addressJson(address));
        return ok(page(results));
    }

    private Response saveAddress(Request r, Long addressId) throws Exception {
        JSONObject user = r.user();
        JSONObject address = addressId == null ? null : ownAddress(user, addressId);
        if (addressId != null && address == null)
            throw fail(404, obj("detail", NOT_FOUND));
        JSONObject body = r.body();
        double lat = body.optDouble("latitude", Double.NaN);
        double lng = body.optDouble("longitude", Double.NaN);
        boolean served = false;
        for (JSONObject client : table("clients").values())
            served |= distanceKm(client, lat, lng) <= client.getDouble("radius_km");
        if (!served)
            throw fail(400, field("point", "La ubicación está fuera del área de servicio."));
        if (str(body, "street").trim().isEmpty())
            throw fail(400, field("street", "Este campo no puede estar en blanco."));
        if (str(body, "numext").trim().isEmpty())
            throw fail(400, field("numext", "Este campo no puede estar en blanco."));
        if (!table("cols").containsKey(body.optLong("col")))
            throw fail(400, field("id", "Seleccione una colonia válida."));
        JSONObject values = obj("user", user.getLong("id"), "name", str(body, "name").trim(),
                "street", str(body, "street").trim(), "numext", str(body, "numext").trim(),
                "numint", str(body, "numint").trim(), "corner", body.optBoolean("corner"),
                "street1", str(body, "street1").trim(), "street2", str(body, "street2").trim(),
                "reference", str(body, "reference").trim(), "lat", lat, "lng", lng, "col", body.getLong("col"));
        if (address == null)
            return new Response(201, addressJson(insert("addresses", values)));
        for (String key : names(values))
            set(address, key, values.get(key));
        return ok(addressJson(address));
    }

    private Response deleteAddress(Request r) throws Exception {
        JSONObject address = ownAddress(r.user(), r.id(1));
        if (address == null)
            throw fail(404, obj("detail", NOT_FOUND));
        set(address, "is_deleted", true);
        return new Response(204, null);
    }

    private JSONObject ownAddress(JSONObject user, long addressId) throws JSONException {
        JSONObject address = table("addresses").get(addressId);
        return address == null || address.getLong("user") != user.getLong("id") || address.optBoolean("is_deleted")
                ? null : address;
    }

    private JSONObject addressJson(JSONObject address) throws JSONException {
        JSONObject col = table("cols").get(address.getLong("col"));
        return obj("id", address.getLong("id"), "name", str(address, "name"), "street", str(address, "street"),
                "numext", str(address, "numext"), "numint", str(address, "numint"),
                "corner", address.optBoolean("corner"), "street1", str(address, "street1"),
                "street2", str(address, "street2"), "reference", str(address, "reference"),
                "point", point(address.getDouble("lat"), address.getDouble("lng")),
                "is_deleted", address.optBoolean("is_deleted"),
                "col_detail", obj("id", col.getLong("id"), "name", col.getString("name"),
                        "point", point(col.getDouble("lat"), col.getDouble("lng"))));
    }

    private Response clientAddresses(Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject client = client(r.id(1));
        JSONArray list = new JSONArray();
        for (JSONObject address : table("addresses").values())
            if (ownAddress(user, address.getLong("id")) != null && distanceKm(client, address.getDouble("lat"),
                    address.getDouble("lng")) <= client.getDouble("radius_km"))
                list.put(addressJson(address));
        return ok(list);
    }

    private Response searchCols(Request r) throws Exception {
        r.user();
        String search = plain(r.query("search"));
        JSONArray results = new JSONArray();
        for (JSONObject col : table("cols").values())
            if (plain(col.getString("name")).contains(search)
                    || String.format(Locale.US, "%05d", col.getLong("postal_code")).contains(search)) {
                JSONObject city = table("cities").get(col.getLong("city"));
                results.put(obj("id", col.getLong("id"), "name", col.getString("name"),
                        "postal_code", col.getLong("postal_code"), "google_check", col.getBoolean("google_check"),
                        "in_service", col.getBoolean("in_service"), "point", point(col.getDouble("lat"),
                                col.getDouble("lng")), "city", obj("id", city.getLong("id"),
                                "name", city.getString("name"), "state", city.getLong("state"))));
            }
        if (results.length() == 0)
            throw fail(404, obj("count", 0, "detail", "Sin coincidencias."));
        return ok(page(results));
    }

    private Response reverseGeocode(Request r) throws Exception {
        double lat = r.doubleQuery("lat");
        double lng = r.doubleQuery("lng");
        List<JSONObject> cols = new ArrayList<>();
        for (JSONObject col : table("cols").values())
            if (distanceKm(col, lat, lng) * 1000 <= col.getDouble("radius_m"))
                cols.add(col);
        if (cols.isEmpty())
            for (JSONObject col : table("cols").values())
                if (distanceKm(col, lat, lng) <= 2)
                    cols.add(col);
        if (cols.isEmpty())
            throw fail(404, obj("detail", "No hay colonias cerca de este punto."));
        cols.sort(Comparator.comparingDouble(col -> distanceKm(col, lat, lng)));
        // The nearest street segment within 300 m gives the street and an interpolated house number.
        String street = "";
        String number = "";
        double best = 0.3;
        for (JSONObject segment : table("streets").values()) {
            JSONArray from = segment.getJSONArray("from");
            JSONArray to = segment.getJSONArray("to");
            double ax = from.getDouble(1), ay = from.getDouble(0), bx = to.getDouble(1), by = to.getDouble(0);
            double t = ((lng - ax) * (bx - ax) + (lat - ay) * (by - ay)) / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
            t = Math.max(0, Math.min(1, t));
            double distance = haversine(lat, lng, ay + t * (by - ay), ax + t * (bx - ax));
            if (distance < best) {
                best = distance;
                JSONArray numbers = segment.getJSONArray("numbers");
                street = segment.getString("name");
                number = String.valueOf(Math.round(numbers.getInt(0) + t * (numbers.getInt(1) - numbers.getInt(0))));
            }
        }
        JSONObject city = table("cities").get(cols.get(0).getLong("city"));
        JSONArray internal = new JSONArray();
        for (JSONObject col : cols)
            internal.put(obj("id", col.getLong("id"), "name", col.getString("name")));
        return ok(obj("street", street, "numext", number, "city", city.getString("name"),
                "state", table("states").get(city.getLong("state")).getString("name"), "internal_cols", internal));
    }

    private Response placesSearch(Request r) throws Exception {
        String query = plain(r.query("query")).trim();
        JSONObject answer = obj("html_attributions", new JSONArray(), "results", new JSONArray());
        if (r.query("key").isEmpty())
            return ok(put(answer, "status", "REQUEST_DENIED", "error_message", "La solicitud no incluye una clave de API."));
        if (query.isEmpty())
            return ok(put(answer, "status", "INVALID_REQUEST", "error_message", "Falta el texto a buscar."));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : table("places").values()) {
            String text = plain(place.getString("name") + " " + place.getString("formatted_address"));
            boolean all = true;
            // Every word of the query, split on spaces and commas, must appear as a substring of
            // the place's name plus address after lower-casing and accent stripping. Google Text
            // Search instead ranks loosely matching places, so a query with one word absent from
            // the seed text gives ZERO_RESULTS here even where Google would answer.
            for (String word : query.split("[\\s,]+"))
                all &= text.contains(word);
            if (all)
                found.add(place);
        }
        // The location parameter here sorts the matches strictly by straight-line distance, and
        // any radius parameter is ignored. Google uses location and radius only to bias its
        // ranking.
        String[] location = r.query("location").split(",");
        if (location.length == 2) {
            double lat = Double.parseDouble(location[0]);
            double lng = Double.parseDouble(location[1]);
            found.sort(Comparator.comparingDouble(p -> haversine(lat, lng, p.optDouble("lat"), p.optDouble("lng"))));
        }
        JSONArray results = answer.getJSONArray("results");
        // Each result carries only name, formatted_address, place_id and geometry.location, and
        // place_id is "place-" plus the seed id. Google adds fields such as types and icon, and
        // gives an opaque place_id. All matches come back in one answer with no next_page_token,
        // while Google pages text-search results 20 at a time.
        for (JSONObject place : found)
            results.put(obj("name", place.getString("name"), "formatted_address", place.getString("formatted_address"),
                    "place_id", "place-" + place.getLong("id"), "geometry", obj("location",
                            obj("lat", place.getDouble("lat"), "lng", place.getDouble("lng")))));
        return ok(put(answer, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /**
     * Directions over a street grid: one step north or south to the destination's latitude, then
     * one east or west to it, each as an encoded polyline.
     */
    private Response directions(Request r) throws Exception {
        // Origin and destination are read only as "lat,lng" pairs, and the key parameter is not
        // checked. Google Directions also takes addresses or place IDs, geocoding them, and
        // refuses a request without a key.
        String[] origin = r.query("origin").split(",");
        String[] destination = r.query("destination").split(",");
        if (origin.length != 2 || destination.length != 2)
            return ok(obj("status", "INVALID_REQUEST", "routes", new JSONArray()));
        double[] from = {Double.parseDouble(origin[0]), Double.parseDouble(origin[1])};
        double[] to = {Double.parseDouble(destination[0]), Double.parseDouble(destination[1])};
        double[] corner = {to[0], from[1]};
        JSONArray steps = new JSONArray();
        for (double[][] step : new double[][][]{{from, corner}, {corner, to}})
            steps.put(obj("distance", obj("value", Math.round(1000 * haversine(step[0][0], step[0][1], step[1][0], step[1][1]))),
                    "polyline", obj("points", encodePolyline(step))));
        // The leg has only its steps and the route only the leg and overview_polyline. Google also
        // fills leg distance, duration, addresses and locations, and route bounds, summary and
        // warnings.
        JSONObject route = obj("legs", new JSONArray().put(obj("steps", steps)),
                "overview_polyline", obj("points", encodePolyline(from, corner, to)));
        return ok(obj("status", "OK", "routes", new JSONArray().put(route)));
    }

    /** Google's encoded polyline format: deltas of 1e-5 degrees, sign folded in, 5-bit chunks. */
    private static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; value >= 0x20; value >>= 5)
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private Response addNoService(Request r) throws Exception {
        JSONObject body = r.body();
        String email = str(body, "email").trim();
        if (!validEmail(email))
            throw fail(400, field("email", "Introduzca un correo válido."));
        if (Double.isNaN(body.optDouble("latitude", Double.NaN)) || Double.isNaN(body.optDouble("longitude", Double.NaN)))
            throw fail(400, field("point", "Ubicación inválida."));
        JSONObject request = insert("no_service", obj("email", email, "suggestion", str(body, "suggestion"),
                "point", point(body.getDouble("latitude"), body.getDouble("longitude"))));
        return new Response(201, request);
    }

    // ---- Cards ----

    private Response listCards(Request r) throws Exception {
        JSONObject user = r.user();
        JSONArray list = new JSONArray();
        for (JSONObject card : table("cards").values())
            if (card.getLong("user") == user.getLong("id"))
                list.put(cardJson(card));
        return ok(list);
    }

    private Response saveCard(Request r, Long cardId) throws Exception {
        JSONObject user = r.user();
        JSONObject card = cardId == null ? null : table("cards").get(cardId);
        if (cardId != null && (card == null || card.getLong("user") != user.getLong("id")))
            throw fail(404, obj("detail", NOT_FOUND));
        String token = str(r.body(), "token").trim();
        String type = str(r.body(), "type").trim();
        if (!token.startsWith("tok_") || token.length() < 8)
            throw fail(400, obj("detail", "El token de la tarjeta no es válido."));
        for (JSONObject other : table("cards").values())
            if (token.equals(other.getString("token")) && other != card)
                throw fail(400, obj("detail", "El token de la tarjeta ya fue usado."));
        if (!type.equals("CREDIT") && !type.equals("DEBIT"))
            throw fail(400, obj("detail", "El tipo de tarjeta debe ser CREDIT o DEBIT."));
        if (str(r.body(), "name").trim().isEmpty())
            throw fail(400, obj("detail", "Falta el nombre del titular."));
        // The provider's token stands for the card; the last four digits it ends with, if any, are listed.
        Matcher digits = Pattern.compile("(\\d{4})$").matcher(token);
        String lastFour = digits.find() ? digits.group(1) : "";
        JSONObject values = obj("user", user.getLong("id"), "token", token, "type", type,
                "name", str(r.body(), "name").trim(), "last_four", lastFour);
        if (card == null)
            return new Response(201, cardJson(insert("cards", values)));
        for (String key : names(values))
            set(card, key, values.get(key));
        return ok(cardJson(card));
    }

    private Response deleteCard(Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject card = table("cards").get(r.id(1));
        if (card == null || card.getLong("user") != user.getLong("id"))
            throw fail(404, obj("detail", NOT_FOUND));
        table("cards").remove(r.id(1));
        return new Response(204, null);
    }

    private JSONObject cardJson(JSONObject card) throws JSONException {
        return obj("id", card.getLong("id"), "last_four", card.getString("last_four"), "type", card.getString("type"),
                "name", card.getString("name"));
    }

    // ---- Clients, sections, products ----

    private Response listClients(Request r) throws Exception {
        double lat, lng;
        try {
            lat = Double.parseDouble(r.query("lat"));
            lng = Double.parseDouble(r.query("lng"));
        } catch (NumberFormatException e) {
            throw fail(400, new JSONArray().put("Coordenadas inválidas."));
        }
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject client : table("clients").values())
            if (distanceKm(client, lat, lng) <= client.getDouble("radius_km")
                    && (r.query("client_type").isEmpty() || r.query("client_type").equals(client.getString("client_type"))))
                near.add(client);
        near.sort(Comparator.comparingDouble(client -> distanceKm(client, lat, lng)));
        JSONArray list = new JSONArray();
        for (JSONObject client : near)
            list.put(obj("pk", client.getLong("pk"), "name", client.getString("name"), "logo", client.getString("logo"),
                    "point", point(client.getDouble("lat"), client.getDouble("lng")),
                    "timetable", client.getString("timetable"), "is_open", isOpen(client),
                    "client_type", client.getInt("client_type"), "tel", client.getString("tel"),
                    "anaquel_search", anaquelJson(client.getLong("anaquel_search")),
                    "anaquel_favorites", anaquelJson(client.getLong("anaquel_favorites"))));
        return ok(list);
    }

    private JSONObject client(long pk) {
        JSONObject client = table("clients").get(pk);
        if (client == null)
            throw fail(404, obj("detail", NOT_FOUND, "count", 0));
        return client;
    }

    private boolean isOpen(JSONObject client) throws JSONException {
        Boolean forced = openOverrides.get(client.getLong("pk"));
        if (forced != null)
            return forced;
        LocalTime now = clock != null ? LocalTime.parse(clock) : LocalTime.now(ZoneId.of("America/Mexico_City"));
        int minute = now.getHour() * 60 + now.getMinute();
        int opens = minutes(client.getString("opens"));
        int closes = minutes(client.getString("closes"));
        return opens <= closes ? minute >= opens && minute < closes : minute >= opens || minute < closes;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private JSONObject anaquelJson(long id) throws JSONException {
        JSONObject anaquel = table("anaqueles").get(id);
        return obj("id", id, "name", anaquel.getString("name"), "image_android", anaquel.getString("image_android"),
                "cols", anaquel.getInt("cols"), "rows", anaquel.getInt("rows"));
    }

    private Response listSections(Request r) throws Exception {
        long pk = client(r.id(1)).getLong("pk");
        List<JSONObject> sections = new ArrayList<>();
        for (JSONObject section : table("sections").values())
            if (section.getLong("client") == pk)
                sections.add(section);
        sections.sort(Comparator.comparingInt(section -> section.optInt("order")));
        JSONArray results = new JSONArray();
        for (JSONObject section : sections)
            results.put(obj("id", section.getLong("id"), "name", section.getString("name"),
                    "order", section.getInt("order"), "slug", section.getString("slug"),
                    "alert", section.getString("alert"), "icon", section.getString("icon"),
                    "icon_active", section.getString("icon_active"), "anaquel", anaquelJson(section.getLong("anaquel"))));
        return ok(page(results));
    }

    private Response sectionProducts(Request r) throws Exception {
        long pk = client(r.id(1)).getLong("pk");
        JSONObject section = table("sections").get(r.id(2));
        if (section == null || section.getLong("client") != pk)
            throw fail(404, obj("detail", NOT_FOUND));
        JSONArray results = new JSONArray();
        for (JSONObject product : table("products").values())
            if (contains(product.getJSONArray("sections"), r.id(2)) && !product.getBoolean("is_deleted"))
                results.put(productJson(product));
        return ok(page(results));
    }

    private Response searchProducts(Request r) throws Exception {
        long pk = client(r.id(1)).getLong("pk");
        String search = plain(r.query("search")).trim();
        JSONArray results = new JSONArray();
        for (JSONObject product : table("products").values())
            if (product.getLong("client") == pk && !product.getBoolean("is_deleted")
                    && plain(product.getString("name") + " " + product.getString("description")).contains(search))
                results.put(productJson(product));
        return ok(page(results));
    }

    private JSONObject productJson(JSONObject product) throws JSONException {
        return obj("id", product.getLong("id"), "name", product.getString("name"),
                "price", money(product.getDouble("price")), "description", product.getString("description"),
                "promo", product.getBoolean("promo"), "is_deleted", product.getBoolean("is_deleted"),
                "image_size", product.getString("image_size"), "has_photo", product.getBoolean("has_photo"),
                "is_available", product.getBoolean("is_available"));
    }

    // ---- Favourites ----

    private Response recommended(Request r) throws Exception {
        long pk = client(r.id(1)).getLong("pk");
        JSONObject user = r.optUser();
        List<JSONObject> list = new ArrayList<>();
        if (user != null)
            for (JSONObject favourite : table("favourites").values()) {
                JSONObject product = table("products").get(favourite.getLong("product"));
                if (favourite.getLong("user") == user.getLong("id") && product.getLong("client") == pk
                        && !product.getBoolean("is_deleted"))
                    list.add(product);
            }
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject product : table("products").values())
            if (product.getLong("client") == pk && !product.getBoolean("is_deleted")
                    && product.getBoolean("is_available") && !list.contains(product))
                others.add(product);
        others.sort(Comparator.comparing((JSONObject p) -> !p.optBoolean("promo"))
                .thenComparing(p -> -p.optInt("times_ordered")));
        list.addAll(others);
        JSONArray results = new JSONArray();
        for (JSONObject product : list.subList(0, Math.min(list.size(), pk == 54 ? 9 : 8)))
            results.put(productJson(product));
        return ok(page(results));
    }

    private Response listFavourites(Request r) throws Exception {
        JSONObject user = r.user();
        long pk = client(r.id(1)).getLong("pk");
        JSONArray results = new JSONArray();
        for (JSONObject favourite : table("favourites").values()) {
            JSONObject product = table("products").get(favourite.getLong("product"));
            if (favourite.getLong("user") == user.getLong("id") && product.getLong("client") == pk)
                results.put(obj("id", favourite.getLong("id"), "is_deleted", product.getBoolean("is_deleted"),
                        "is_available", product.getBoolean("is_available"), "product_detail", productJson(product)));
        }
        return ok(page(results));
    }

    private Response addFavourite(Request r) throws Exception {
        JSONObject user = r.user();
        long pk = client(r.id(1)).getLong("pk");
        JSONObject product = table("products").get(r.body().optLong("product"));
        if (product == null || product.getLong("client") != pk || product.getBoolean("is_deleted"))
            throw fail(400, nonField("El producto no existe en esta tienda."));
        if (favourite(user, product.getLong("id")) != null)
            throw fail(400, nonField("El producto ya está en favoritos."));
        JSONObject favourite = insert("favourites", obj("user", user.getLong("id"), "product", product.getLong("id")));
        return new Response(201, obj("id", favourite.getLong("id"), "product", product.getLong("id")));
    }

    private Response removeFavourite(Request r) throws Exception {
        JSONObject favourite = favourite(r.user(), r.id(1));
        if (favourite == null)
            throw fail(404, obj("detail", NOT_FOUND));
        table("favourites").remove(favourite.getLong("id"));
        return new Response(204, null);
    }

    private JSONObject favourite(JSONObject user, long productId) throws JSONException {
        for (JSONObject favourite : table("favourites").values())
            if (favourite.getLong("user") == user.getLong("id") && favourite.getLong("product") == productId)
                return favourite;
        return null;
    }

    // ---- Delivery cost and cart ----

    private Response deliveryCost(Request r) throws Exception {
        JSONObject client = client(r.id(1));
        double lat, lng;
        if (!r.query("id_address").isEmpty()) {
            JSONObject user = r.user();
            JSONObject address;
            try {
                address = ownAddress(user, Long.parseLong(r.query("id_address")));
            } catch (NumberFormatException e) {
                address = null;
            }
            if (address == null)
                throw fail(400, field("id_address", "Dirección inválida."));
            lat = address.getDouble("lat");
            lng = address.getDouble("lng");
        } else {
            r.optUser();
            lat = r.doubleQuery("lat");
            lng = r.doubleQuery("lng");
        }
        if (distanceKm(client, lat, lng) > client.getDouble("radius_km"))
            throw fail(400, obj("detail", "Fuera del área de entrega."));
        return ok(obj("deliveryprice", money(deliveryPrice(client, lat, lng))));
    }

    /** Base price plus a price per km of straight distance, rounded up to 0.50. */
    private double deliveryPrice(JSONObject client, double lat, double lng) throws JSONException {
        double price = client.getDouble("base_price") + client.getDouble("price_per_km") * distanceKm(client, lat, lng);
        return Math.ceil(price * 2) / 2;
    }

    /** Guests reach the confirmation too; their cart is never stored, so it reads empty. */
    private Response getCart(Request r) throws Exception {
        JSONObject user = r.optUser();
        long pk = client(r.id(1)).getLong("pk");
        return ok(obj("shoppingcar", user == null ? new JSONArray() : cartJson(cart(user, pk))));
    }

    private List<JSONObject> cart(JSONObject user, long pk) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : table("cart").values())
            if (item.getLong("user") == user.getLong("id") && item.getLong("client") == pk)
                items.add(item);
        return items;
    }

    private JSONArray cartJson(List<JSONObject> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            JSONObject product = table("products").get(item.getLong("product"));
            list.put(obj("id", item.getLong("id"), "quantity", item.getInt("quantity"), "product_detail",
                    obj("id", product.getLong("id"), "name", product.getString("name"),
                            "price", money(product.getDouble("price")), "image_size", product.getString("image_size"))));
        }
        return list;
    }

    /** Replaces the user's cart for the store (guests: validates and computes without storing). */
    private Response replaceCart(Request r) throws Exception {
        long pk = client(r.id(1)).getLong("pk");
        JSONObject user = r.optUser();
        if (!(r.json() instanceof JSONArray) || ((JSONArray) r.json()).length() == 0)
            throw fail(400, obj("count", 0, "detail", "El carrito está vacío."));
        Map<Long, Integer> quantities = new LinkedHashMap<>();
        JSONArray invalid = new JSONArray();
        boolean ageRequired = false;
        for (JSONObject line : objects((JSONArray) r.json())) {
            JSONObject product = table("products").get(line.optLong("product"));
            int quantity = line.optInt("quantity");
            if (product == null || product.getLong("client") != pk || product.getBoolean("is_deleted")
                    || !product.getBoolean("is_available") || quantity < 1) {
                invalid.put(line.optLong("product"));
                continue;
            }
            quantities.merge(product.getLong("id"), quantity, Integer::sum);
            ageRequired |= product.getBoolean("age_restricted");
        }
        if (invalid.length() > 0)
            throw fail(400, obj("count", quantities.size(), "detail", "Algunos productos ya no están disponibles.",
                    "invalid_products", invalid));
        if (user == null)
            return ok(obj("age_required", ageRequired, "count", quantities.size()));
        Map<Long, JSONObject> kept = new HashMap<>();
        for (JSONObject item : cart(user, pk)) {
            table("cart").remove(item.getLong("id"));
            kept.put(item.getLong("product"), item);
        }
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : quantities.entrySet()) {
            JSONObject item = kept.get(entry.getKey());
            if (item == null)
                item = insert("cart", obj("user", user.getLong("id"), "client", pk, "product", entry.getKey()));
            else
                table("cart").put(item.getLong("id"), item);
            set(item, "quantity", entry.getValue());
            items.add(item);
        }
        return ok(obj("age_required", ageRequired, "count", items.size(), "shoppingcar", cartJson(items)));
    }

    private Response changeCartItem(Request r, boolean delete) throws Exception {
        JSONObject user = r.user();
        long pk = client(r.id(1)).getLong("pk");
        JSONObject item = table("cart").get(r.id(2));
        if (item == null || item.getLong("user") != user.getLong("id") || item.getLong("client") != pk)
            throw fail(404, obj("detail", NOT_FOUND));
        if (delete) {
            table("cart").remove(item.getLong("id"));
            return new Response(204, null);
        }
        if (r.body().optInt("quantity") < 1)
            throw fail(400, obj("detail", "La cantidad debe ser al menos 1."));
        set(item, "quantity", r.body().getInt("quantity"));
        return ok(cartJson(Arrays.asList(item)).getJSONObject(0));
    }

    // ---- Orders ----

    private Response checkout(Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject client = client(r.id(1));
        JSONObject body = r.body();
        List<JSONObject> items = cart(user, client.getLong("pk"));
        if (!user.optBoolean("email_validated"))
            throw fail(400, nonField("Valide su correo antes de ordenar."));
        if (items.isEmpty())
            throw fail(400, nonField("Su carrito está vacío."));
        if (!isOpen(client))
            throw fail(400, nonField("La tienda está cerrada. " + client.getString("timetable")));
        double amount = 0;
        boolean ageRequired = false;
        for (JSONObject item : items) {
            JSONObject product = table("products").get(item.getLong("product"));
            if (product.getBoolean("is_deleted") || !product.getBoolean("is_available"))
                throw fail(400, nonField(product.getString("name") + " ya no está disponible."));
            amount += product.getDouble("price") * item.getInt("quantity");
            ageRequired |= product.getBoolean("age_restricted");
        }
        String birthdate = str(user, "birthdate");
        if (ageRequired && !birthdate.isEmpty() && LocalDate.parse(birthdate).plusYears(18).isAfter(LocalDate.now()))
            throw fail(400, nonField("Algunos productos requieren ser mayor de edad."));
        JSONObject address;
        try {
            address = ownAddress(user, Long.parseLong(str(body, "id_address").trim()));
        } catch (NumberFormatException e) {
            address = null;
        }
        if (address == null)
            throw fail(400, field("id_address", "Dirección inválida."));
        if (distanceKm(client, address.getDouble("lat"), address.getDouble("lng")) > client.getDouble("radius_km"))
            throw fail(400, field("id_address", "La dirección está fuera del área de entrega de la tienda."));
        int payType = body.optInt("pay_type");
        if (payType != 1 && payType != 2)
            throw fail(400, field("pay_type", "Forma de pago inválida."));
        if (str(body, "observations").length() > 250)
            throw fail(400, field("observations", "Máximo 250 caracteres."));
        double delivery = deliveryPrice(client, address.getDouble("lat"), address.getDouble("lng"));
        double payWith = body.optDouble("pay_with", 0);
        Object card = JSONObject.NULL;
        if (payType == 1 && payWith < amount + delivery)
            throw fail(400, field("pay_with", "El monto no cubre el total de " + money(amount + delivery) + "."));
        if (payType == 2) {
            JSONObject stored;
            try {
                stored = table("cards").get(Long.parseLong(str(body, "card").trim()));
            } catch (NumberFormatException e) {
                stored = null;
            }
            if (stored == null || stored.getLong("user") != user.getLong("id"))
                throw fail(400, obj("detail", "Tarjeta inválida."));
            card = stored.getLong("id");
            payWith = 0;
        }
        JSONArray lines = new JSONArray();
        for (JSONObject item : items) {
            JSONObject product = table("products").get(item.getLong("product"));
            lines.put(line(product, item.getInt("quantity")));
            set(product, "times_ordered", product.optInt("times_ordered") + item.getInt("quantity"));
            table("cart").remove(item.getLong("id"));
        }
        JSONObject order = insert("orders", obj("user", user.getLong("id"), "client", client.getLong("pk"),
                "address", address.getLong("id"), "status", "R",
                "date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "pay_type", payType,
                "pay_with", payWith, "card", card, "observations", str(body, "observations").trim(),
                "lines", lines, "user_address1", addressJson(address), "orderamount", amount, "price", delivery,
                "status_changed_at", System.currentTimeMillis()));
        return new Response(201, orderJson(order));
    }

    private JSONObject line(JSONObject product, int quantity) throws JSONException {
        return obj("id", nextId("lines"), "product", product.getLong("id"), "name", product.getString("name"),
                "price", product.getDouble("price"), "quantity", quantity);
    }

    private JSONObject ownOrder(Request r) throws JSONException {
        JSONObject user = r.user();
        JSONObject order = table("orders").get(r.id(1));
        if (order == null || order.getLong("user") != user.getLong("id"))
            throw fail(404, obj("detail", NOT_FOUND));
        return order;
    }

    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONObject client = table("clients").get(order.getLong("client"));
        JSONArray detail = new JSONArray();
        for (JSONObject line : objects(order.getJSONArray("lines"))) {
            JSONObject product = table("products").get(line.getLong("product"));
            detail.put(obj("id", line.getLong("id"), "name", line.getString("name"), "quantity", line.getInt("quantity"),
                    "price", money(line.getDouble("price")), "product", obj("id", product.getLong("id"),
                            "name", product.getString("name"), "price", money(product.getDouble("price")),
                            "image_size", product.getString("image_size"), "has_photo", product.getBoolean("has_photo"))));
        }
        return obj("id", order.getLong("id"), "date", order.getString("date"), "status", order.getString("status"),
                "pay_type", order.getInt("pay_type"), "pay_with", money(order.optDouble("pay_with", 0)),
                "orderamount", money(order.getDouble("orderamount")), "price", money(order.getDouble("price")),
                "observations", str(order, "observations"), "user_address1", order.getJSONObject("user_address1"),
                "order", obj("detail", detail), "client", obj("pk", client.getLong("pk"),
                        "name", client.getString("name"), "logo", client.getString("logo")),
                "vehicle", vehicle(order, client), "rate", order.has("rate") ? order.get("rate") : JSONObject.NULL);
    }

    /** The rider: at the store in R1, on the way in R2 (at 20 km/h), at the address in C1 and C2. */
    private Object vehicle(JSONObject order, JSONObject client) throws JSONException {
        String status = order.getString("status");
        String[] destination = order.getJSONObject("user_address1").getString("point").replaceAll("[^0-9. -]", "")
                .trim().split(" ");
        double toLng = Double.parseDouble(destination[0]);
        double toLat = Double.parseDouble(destination[1]);
        double progress;
        if (status.equals("R1")) {
            progress = 0;
        } else if (status.equals("R2")) {
            double rideMillis = distanceKm(client, toLat, toLng) / 20 * 3600000;
            progress = Math.min(1, (System.currentTimeMillis() - order.getLong("status_changed_at")) / Math.max(1, rideMillis));
        } else if (status.equals("C1") || status.equals("C2")) {
            progress = 1;
        } else {
            return JSONObject.NULL;
        }
        double lat = client.getDouble("lat") + progress * (toLat - client.getDouble("lat"));
        double lng = client.getDouble("lng") + progress * (toLng - client.getDouble("lng"));
        return obj("latestlocation", obj("point", point(lat, lng)));
    }

    private Response listOrders(Request r) throws Exception {
        JSONObject user = r.user();
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : table("orders").values())
            if (order.getLong("user") == user.getLong("id"))
                orders.add(order);
        orders.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed());
        JSONArray results = new JSONArray();
        for (JSONObject order : orders)
            results.put(orderJson(order));
        return ok(page(results));
    }

    private Response orderStatus(Request r) throws Exception {
        JSONObject order = ownOrder(r);
        return ok(obj("id", order.getLong("id"), "status", order.getString("status"),
                "vehicle", vehicle(order, table("clients").get(order.getLong("client")))));
    }

    private Response cancelOrder(Request r) throws Exception {
        JSONObject order = ownOrder(r);
        if (!Arrays.asList("R", "D1", "D2").contains(order.getString("status")))
            throw fail(400, field("description", "La orden ya no se puede cancelar."));
        if (str(r.body(), "description").trim().isEmpty())
            throw fail(400, field("description", "Indique el motivo de la cancelación."));
        set(order, "status", "CANCEL");
        set(order, "cancel_description", str(r.body(), "description").trim());
        set(order, "status_changed_at", System.currentTimeMillis());
        return ok(orderJson(order));
    }

    private Response rateOrder(Request r) throws Exception {
        JSONObject order = ownOrder(r);
        int rate = r.body().optInt("rate");
        if (rate < 1 || rate > 5)
            throw fail(400, field("rate", "La calificación debe estar entre 1 y 5."));
        if (!order.getString("status").equals("C2") && !order.getString("status").equals("FINISHED"))
            throw fail(400, field("service", "La orden aún no ha sido entregada."));
        if (order.has("rate"))
            throw fail(400, field("service", "Esta orden ya fue calificada."));
        set(order, "rate", rate);
        set(order, "comment", str(r.body(), "comment").trim());
        return ok(obj("id", order.getLong("id"), "rate", rate, "comment", order.getString("comment")));
    }

    /** Refills the user's cart for the order's store with the order's lines that are still on sale. */
    private Response repeatOrder(Request r) throws Exception {
        JSONObject order = ownOrder(r);
        JSONObject user = r.user();
        long pk = order.getLong("client");
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : objects(order.getJSONArray("lines"))) {
            JSONObject product = table("products").get(line.getLong("product"));
            if (!product.getBoolean("is_deleted") && product.getBoolean("is_available"))
                lines.add(line);
        }
        if (lines.isEmpty())
            throw fail(400, nonField("Ninguno de los productos de esta orden está disponible."));
        for (JSONObject item : cart(user, pk))
            table("cart").remove(item.getLong("id"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject line : lines)
            items.add(insert("cart", obj("user", user.getLong("id"), "client", pk, "product", line.getLong("product"),
                    "quantity", line.getInt("quantity"))));
        return ok(obj("shoppingcar", cartJson(items)));
    }

    // ---- Helpers ----

    private Map<Long, JSONObject> table(String name) {
        return db.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private long nextId(String table) {
        long id = lastIds.getOrDefault(table, 0L) + 1;
        lastIds.put(table, id);
        return id;
    }

    private JSONObject insert(String table, JSONObject row) {
        long id = nextId(table);
        set(row, "id", id);
        table(table).put(id, row);
        return row;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : table("users").values())
            if (!email.isEmpty() && email.equalsIgnoreCase(str(user, "email")))
                return user;
        return null;
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        while (token.length() < 40)
            token.append(Integer.toHexString(random.nextInt(16)));
        return token.toString();
    }

    private String newCode() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static JSONObject page(JSONArray results) {
        return obj("count", results.length(), "next", JSONObject.NULL, "previous", JSONObject.NULL, "results", results);
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String point(double lat, double lng) {
        return String.format(Locale.US, "POINT(%.6f %.6f)", lng, lat);
    }

    private static double distanceKm(JSONObject place, double lat, double lng) {
        return haversine(place.optDouble("lat"), place.optDouble("lng"), lat, lng);
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        if (Double.isNaN(lat2) || Double.isNaN(lng2))
            return Double.MAX_VALUE;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower case without accents, for searches. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** The value as text; "" when missing or JSON null. */
    private static String str(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    private static boolean contains(JSONArray array, long value) {
        for (int i = 0; i < array.length(); i++)
            if (array.optLong(i) == value)
                return true;
        return false;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optJSONObject(i));
        return list;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); )
            names.add(keys.next());
        return names;
    }

    private static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    private static JSONObject put(JSONObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            set(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static void set(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject field(String key, String message) {
        return obj(key, new JSONArray().put(message));
    }

    private static JSONObject nonField(String message) {
        return field("non_field_errors", message);
    }

    private static Fail fail(int code, Object body) {
        return new Fail(code, body);
    }

    private static Response ok(Object body) {
        return new Response(200, body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static class Response {
        final int code;
        final Object body;

        Response(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /** An error answer: the body (with "status_code" added when it is an object) and the HTTP code. */
    private static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** One request: path groups, query, body and the token's user. */
    private class Request {
        final HttpExchange exchange;
        final Matcher matcher;
        final Map<String, String> query = new HashMap<>();
        byte[] raw;
        Object json;

        Request(HttpExchange exchange, Matcher matcher) throws IOException {
            this.exchange = exchange;
            this.matcher = matcher;
            String text = exchange.getRequestURI().getRawQuery();
            for (String pair : text == null ? new String[0] : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        long id(int group) {
            return Long.parseLong(matcher.group(group));
        }

        String query(String name) {
            return query.getOrDefault(name, "");
        }

        double doubleQuery(String name) {
            try {
                return Double.parseDouble(query(name));
            } catch (NumberFormatException e) {
                throw fail(400, obj("detail", "Coordenadas inválidas."));
            }
        }

        byte[] raw() throws IOException {
            if (raw == null)
                raw = readAll(exchange.getRequestBody());
            return raw;
        }

        Object json() throws IOException {
            if (json == null) {
                String text = new String(raw(), StandardCharsets.UTF_8).trim();
                try {
                    json = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                } catch (JSONException e) {
                    throw fail(400, obj("detail", "JSON inválido."));
                }
            }
            return json;
        }

        /** The body as an object; a body of another type counts as empty. */
        JSONObject body() throws IOException {
            return json() instanceof JSONObject ? (JSONObject) json() : new JSONObject();
        }

        /** The user of the Authorization token; 401 when it is missing or unknown. */
        JSONObject user() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.startsWith("Token "))
                throw fail(401, obj("detail", "No se proporcionaron las credenciales de autenticación."));
            String token = header.substring("Token ".length()).trim();
            for (JSONObject user : table("users").values())
                if (!token.isEmpty() && token.equals(str(user, "token")))
                    return user;
            throw fail(401, obj("detail", "Token inválido."));
        }

        /** The token's user, or null for a guest (no header); an unknown token is still a 401. */
        JSONObject optUser() {
            return exchange.getRequestHeaders().getFirst("Authorization") == null ? null : user();
        }

        /** The bytes of a multipart field, or null. */
        byte[] multipartFile(String field) throws IOException {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0)
                return null;
            String boundary = type.substring(at + "boundary=".length()).replace("\"", "").trim();
            String text = new String(raw(), StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + field + "\""))
                    continue;
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n"))
                    content = content.substring(0, content.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
            return null;
        }
    }
}
