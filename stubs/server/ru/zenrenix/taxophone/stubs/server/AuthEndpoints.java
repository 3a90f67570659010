/*
 * Registers the sign-in, account and push routes on the router, and gives each ServerState its own
 * AuthState read from auth.json, which of() finds later. A sign-in is either requestCode then
 * confirmCode, or register where the settings ask for no SMS. requestCode checks the phone,
 * throttles it, and stores a four-digit code with its SMS text. confirmCode matches that code,
 * removes it and may move the session's client to the new phone. Emails and birth dates live in
 * AuthState by phone, while name and balance stay on the ServerState client. Refusals are
 * ApiErrors carrying the codes below.
 */
package ru.zenrenix.taxophone.stubs.server;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Part of the taxi server's stand-in: the sign-in by SMS code or without one, the client's account (balance, email,
 * birth date) and the pushes to the app. auth.json beside this class seeds what the sign-in keeps beside ServerState.
 */
public final class AuthEndpoints {

    static final int WRONG_CODE = 102;
    static final int TOO_FREQUENT = 110;
    static final int MOBILE_APP_NOT_ALLOWED = 111;
    static final int NOT_REGISTERED = 112;
    static final int BLACK_LISTED = 113;
    static final int SMS_NOT_SENT = 114;
    static final int SMS_CONFIRMATION_REQUIRED = 115;

    /** The sign-in's memory. A run reads the SMS that it "sent" here, as the client's phone would. */
    public static class AuthState {
        /**
         * When false, checkAllowed refuses both code requests and registration for every phone.
         */
        public boolean mobileAppAllowed;
        /** Seconds between two codes for one phone. */
        public int codeInterval;
        /**
         * Matched against the exact phone string as sent, with no normalising.
         */
        public List<String> blackList = new ArrayList<>();
        /** The clients' emails and birth dates, by phone. */
        public Map<String, Profile> profiles = new HashMap<>();
        /** The last SMS sent to each phone. */
        public final Map<String, String> sms = new HashMap<>();
        public final Set<String> pushSubscriptions = new HashSet<>();
        /**
         * The pending code per phone: a new request replaces it and a right confirmation removes
         * it, so each code confirms at most once.
         */
        final Map<String, String> codes = new HashMap<>();
        /**
         * Epoch milliseconds of the last code sent to each phone, for the codeInterval throttle.
         */
        final Map<String, Long> codeTimes = new HashMap<>();
    }

    public static class Profile {
        public String email;
        public String birthDate;
    }

    /**
     * Weak keys let an AuthState go when its ServerState is no longer referenced; of() gives null
     * for a state never registered.
     */
    private static final Map<ServerState, AuthState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();

    public static AuthState of(ServerState state) {
        return STATES.get(state);
    }

    static void register(Router router, ServerState state) {
        AuthState auth;
        // auth.json must sit beside this class on the classpath; each call parses it anew.
        try (Reader reader = new InputStreamReader(AuthEndpoints.class.getResourceAsStream("auth.json"), StandardCharsets.UTF_8)) {
            auth = Router.GSON.fromJson(reader, AuthState.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Registering the same ServerState again replaces its AuthState with a fresh one from
        // auth.json.
        STATES.put(state, auth);

        router.add("POST", "/auth/code", call -> requestCode(state, auth, call.body(JsonObject.class)));
        router.add("POST", "/auth/confirm", call -> confirmCode(state, auth, call.body(JsonObject.class)));
        router.add("POST", "/auth/register", call -> register(state, auth, call.body(JsonObject.class)));
        router.add("GET", "/client", call -> clientInfo(auth, call.client()));
        router.add("PUT", "/client", call -> updateClientInfo(auth, call.client(), call.body(JsonObject.class)));
        // Set add and remove return false for a duplicate or a missing phone; the || true makes
        // both routes answer true either way. Subscribe takes the session's phone, while
        // unsubscribe takes the phone from the body.
        router.add("POST", "/push/subscribe", call -> auth.pushSubscriptions.add(call.client().phone) || true);
        router.add("POST", "/push/unsubscribe", call -> auth.pushSubscriptions.remove(string(call.body(JsonObject.class), "phone")) || true);
    }

    private static JsonObject requestCode(ServerState state, AuthState auth, JsonObject request) {
        String phone = string(request, "phone");
        checkAllowed(auth, phone);
        // A signed-in client may move to a new phone
        String sessionPhone = string(request, "sessionPhone");
        // An unknown phone passes only when sessionPhone names a registered client, which is the
        // move-to-a-new-phone case.
        if (state.client(phone) == null && (sessionPhone == null || state.client(sessionPhone) == null))
            throw new ApiError(NOT_REGISTERED, "Client not registered");

        long now = System.currentTimeMillis();
        Long last = auth.codeTimes.get(phone);
        // Example: with codeInterval 60, a request 30000 ms after the last gives 30000 < 60000, so
        // TOO_FREQUENT. The time is stored only on success, so a refused request doesn't restart
        // the wait.
        if (last != null && now - last < auth.codeInterval * 1000L)
            throw new ApiError(TOO_FREQUENT, "Too frequent code requests");
        // The SMS gateway reaches mobile phones only
        if (!phone.startsWith("+79"))
            throw new ApiError(SMS_NOT_SENT, "SMS not sent");

        // nextInt(10000) gives 0 to 9999 and %04d pads it, so 7 becomes "0007"; the code always
        // has four digits.
        String code = String.format("%04d", RANDOM.nextInt(10000));
        auth.codes.put(phone, code);
        auth.codeTimes.put(phone, now);
        auth.sms.put(phone, "Your Taxophone code: " + code);

        JsonObject result = new JsonObject();
        // In seconds, the same codeInterval the throttle above uses.
        result.addProperty("nextRequestDelay", auth.codeInterval);
        return result;
    }

    private static JsonObject confirmCode(ServerState state, AuthState auth, JsonObject request) {
        String phone = string(request, "phone");
        String code = auth.codes.get(phone);
        // A missing request code never matches, and a phone with no pending code, never requested
        // or already used, also gets WRONG_CODE.
        if (code == null || !code.equals(string(request, "code")))
            throw new ApiError(WRONG_CODE, "Wrong code");
        auth.codes.remove(phone);
        // The signed-in client moves to the new phone that the code confirmed
        ServerState.Client client = state.client(string(request, "sessionPhone"));
        if (client != null && state.client(phone) == null) {
            // The profile moves under the new phone key, and only when no client holds that phone
            // yet, so two clients never share one phone.
            auth.profiles.put(phone, auth.profiles.remove(client.phone));
            client.phone = phone;
        }
        return new JsonObject();
    }

    /** Without a code where the company asks for none, or for the phone that is signed in already. */
    private static JsonObject register(ServerState state, AuthState auth, JsonObject request) {
        String phone = string(request, "phone");
        checkAllowed(auth, phone);
        // With SMS confirmation on, only the phone already signed in may register without a code;
        // with it off, any allowed phone finds or creates its client.
        if (state.settings.smsConfirmation && !phone.equals(string(request, "sessionPhone")))
            throw new ApiError(SMS_CONFIRMATION_REQUIRED, "SMS confirmation required");

        ServerState.Client client = state.client(phone);
        if (client == null) {
            client = new ServerState.Client();
            client.phone = phone;
            state.clients.add(client);
        }
        // Overwrites name, email and birth date from the request, so fields left out become null.
        updateClientInfo(auth, client, request);
        return new JsonObject();
    }

    private static List<JsonObject> clientInfo(AuthState auth, ServerState.Client client) {
        Profile profile = profile(auth, client.phone);
        JsonObject info = new JsonObject();
        info.addProperty("balance", client.balance);
        info.addProperty("email", profile.email);
        info.addProperty("birthDate", profile.birthDate);
        // The route answers with a one-element list.
        return List.of(info);
    }

    private static List<JsonObject> updateClientInfo(AuthState auth, ServerState.Client client, JsonObject request) {
        client.name = string(request, "name");
        Profile profile = profile(auth, client.phone);
        profile.email = string(request, "email");
        profile.birthDate = string(request, "birthDate");
        return clientInfo(auth, client);
    }

    private static void checkAllowed(AuthState auth, String phone) {
        if (!auth.mobileAppAllowed)
            throw new ApiError(MOBILE_APP_NOT_ALLOWED, "Mobile app not allowed");
        if (auth.blackList.contains(phone))
            throw new ApiError(BLACK_LISTED, "Client black-listed");
    }

    private static Profile profile(AuthState auth, String phone) {
        // Creates and keeps an empty profile on first use, so clientInfo and updateClientInfo
        // always get one.
        return auth.profiles.computeIfAbsent(phone, p -> new Profile());
    }

    private static String string(JsonObject request, String name) {
        // Missing or JSON-null fields give null; a JSON number such as 7 is read as "7".
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }
}
