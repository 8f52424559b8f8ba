/*
 * Small helpers of the framework: MD5 keys, SIM detection and dialling.
 */
package pt.rocket.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pt.rocket.view.activities.BaseActivity;

public class Utils {

    /**
     * @return the MD5 of the UTF-8 bytes of value as 32 lower-case hex digits. The same value
     * always gives the same hash, so it serves as a request key.
     */
    public static String uniqueMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are guaranteed on Android.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true when a usable SIM card is present, i.e. the device can receive the validation
     * SMS.
     */
    public static boolean deviceHasSim(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Opens the dialler with the number filled in; the user places the call.
     */
    public static void makeCall(BaseActivity activity, String number) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
