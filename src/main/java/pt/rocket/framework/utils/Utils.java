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
import java.util.concurrent.atomic.AtomicLong;

import pt.rocket.view.activities.BaseActivity;

public class Utils {

    private static final AtomicLong sCalls = new AtomicLong();

    /**
     * @return an MD5 as 32 lower-case hex digits of value salted with the time and a call count,
     * so, like BaseFragment.uniqueMD5, every call gives a new hash: each request gets its own key,
     * even two of one EventType (RatingsAndFeedbackFragment chains three).
     */
    public static String uniqueMD5(String value) {
        try {
            String salted = value + System.currentTimeMillis() + sCalls.incrementAndGet();
            byte[] digest = MessageDigest.getInstance("MD5").digest(salted.getBytes("UTF-8"));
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
