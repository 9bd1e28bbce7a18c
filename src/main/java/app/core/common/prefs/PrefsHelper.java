/*
 * Wraps one private SharedPreferences file, "app_prefs", with typed getters that fall back to
 * fixed defaults and setters that write through apply. apply changes the in-memory values at once
 * and writes to disk in the background, so a read right after a set sees the new value. All keys
 * come from PrefKeys, and every PrefsHelper built on any context shares the same data.
 */
package app.core.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import core.common.base.prefs.PrefKeys;

/** The app's settings and the signed-in user, kept in SharedPreferences. */
public class PrefsHelper {
    /**
     * Android hands back the same SharedPreferences object for the same file name within a
     * process.
     */
    private final SharedPreferences prefs;

    public PrefsHelper(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A key that was never stored gives "" rather than null.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * A key that was never stored gives 0.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Stores a Boolean or Integer as such, anything else as its text; null removes the key. */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only Boolean and Integer keep their type. For example, put(key, 5L) stores the text "5",
        // and a later getInt on that key throws ClassCastException.
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, value.toString());
        editor.apply();
    }

    public void putDouble(String key, double value) {
        // Stores the double's raw bits as a long; reading it back needs getLong followed by
        // Double.longBitsToDouble.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public int getUserId() {
        return getInt(PrefKeys.USER_ID);
    }

    public void setUserToken(String token) {
        put(PrefKeys.USER_TOKEN, token);
    }

    public String getAuthToken() {
        return getString(PrefKeys.USER_TOKEN);
    }

    public void saveUserDetails(int accountId, int userId, String role, String timeZone, int companyId,
                                String loginUser, String userKey) {
        // One editor carries all seven values, so they are applied together.
        prefs.edit().putInt(PrefKeys.ACCOUNT_ID, accountId).putInt(PrefKeys.USER_ID, userId)
                .putString(PrefKeys.ROLE, role).putString(PrefKeys.TIME_ZONE, timeZone)
                .putInt(PrefKeys.COMPANY_ID, companyId).putString(PrefKeys.LOGIN_USER, loginUser)
                .putString(PrefKeys.USER_KEY, userKey).apply();
    }

    public void clear() {
        // Removes every key in the file, including the token, user details and activation flags.
        prefs.edit().clear().apply();
    }

    /** The device must be activated again before anyone can sign in. */
    public void resetActivation() {
        // Only the two flags change; the user details and the token stay stored.
        prefs.edit().putBoolean(PrefKeys.IS_ACTIVATED, false).putBoolean(PrefKeys.IS_LOGGED_IN, false).apply();
    }

    public void saveSelectedMap(String mapJson) {
        put(PrefKeys.SELECTED_MAP, mapJson);
    }

    public void setMapType(int mapType) {
        put(PrefKeys.MAP_TYPE, mapType);
    }

    public String getMapTypes() {
        // Unlike getString(key), this returns null when nothing was saved.
        return prefs.getString(PrefKeys.MAP_TYPES, null);
    }

    public void saveMapTypes(String mapTypesJson) {
        put(PrefKeys.MAP_TYPES, mapTypesJson);
    }

    public String getPortSettings() {
        // Returns null when nothing was saved.
        return prefs.getString(PrefKeys.PORT_SETTINGS, null);
    }

    public void savePortSettings(String portJson) {
        put(PrefKeys.PORT_SETTINGS, portJson);
    }

    public boolean isTrafficLayer() {
        return getBoolean(PrefKeys.TRAFFIC_LAYER);
    }

    public void setTrafficLayer(boolean trafficLayer) {
        setBoolean(PrefKeys.TRAFFIC_LAYER, trafficLayer);
    }
}
