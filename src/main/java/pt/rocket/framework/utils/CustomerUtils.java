/*
 * Keeps the credentials of the logged-in customer in their own preferences file: the login form
 * values plus "apiToken" (used for autologin), "email" and "id_customer". Password fields are not
 * kept; the token replaces them.
 */
package pt.rocket.framework.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class CustomerUtils {

    private final SharedPreferences mPrefs;

    public CustomerUtils(Context context) {
        mPrefs = context.getSharedPreferences("customer_credentials", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the stored credentials with the given values, each kept as a string.
     */
    public void storeCredentials(ContentValues values) {
        SharedPreferences.Editor editor = mPrefs.edit().clear();
        for (String key : values.keySet()) {
            if (!key.toLowerCase().contains("password")) {
                editor.putString(key, values.getAsString(key));
            }
        }
        editor.commit();
    }

    /**
     * @return the stored values, empty when nobody is logged in.
     */
    public ContentValues getCredentials() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            values.put(entry.getKey(), (String) entry.getValue());
        }
        return values;
    }

    public void clearCredentials() {
        mPrefs.edit().clear().commit();
    }

    /**
     * @return the autologin token, or null when none is stored.
     */
    public String getToken() {
        return mPrefs.getString("apiToken", null);
    }

    /**
     * @return the "email" value, else a form's "...[email]" value, e.g. "LoginForm[email]"; null
     * when none is stored.
     */
    public String getEmail() {
        String email = mPrefs.getString("email", null);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            if (email == null && entry.getKey().endsWith("[email]")) {
                email = (String) entry.getValue();
            }
        }
        return email;
    }
}
