package app.listeners.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session kept in SharedPreferences: the user saved at login, the bearer token and the FCM
 * token. Values are read back with getValue and one of the keys below.
 */
public class SessionStore {

    /**
     * The bearer token sent in every Authorization header (the 7th saveUser argument).
     */
    public static final String tokenKey = "token";
    public static final String userIdKey = "user_id";
    public static final String userNameKey = "username";
    public static final String emailKey = "email";
    public static final String phoneKey = "phone";
    public static final String fcmTokenKey = "fcm_token";

    /**
     * Set once the server has taken the FCM token (registerDevice).
     */
    private static final String registeredKey = "registered";

    public SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences("tiss_session", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved value, or null when nothing is saved under the key.
     */
    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Saves the user from the login reply. The 5th argument (always empty) and the api token are
     * not kept; the bearer token is the access token.
     */
    public void saveUser(String userId, String username, String email, String phone, String unused,
                         String apiToken, String accessToken) {
        preferences.edit()
                .putString(userIdKey, userId)
                .putString(userNameKey, username)
                .putString(emailKey, email)
                .putString(phoneKey, phone)
                .putString(tokenKey, accessToken)
                .apply();
    }

    /**
     * True from saveUser until logout.
     */
    public boolean isLoggedIn() {
        return getValue(userIdKey) != null;
    }

    /**
     * Clears everything, the FCM token and its registered flag included, so the next login
     * registers the device again.
     */
    public void logout() {
        preferences.edit().clear().apply();
    }

    public void saveFcmToken(String fcmToken) {
        preferences.edit().putString(fcmTokenKey, fcmToken).apply();
    }

    public boolean isRegistered() {
        return preferences.getBoolean(registeredKey, false);
    }

    public void markRegistered() {
        preferences.edit().putBoolean(registeredKey, true).apply();
    }
}
