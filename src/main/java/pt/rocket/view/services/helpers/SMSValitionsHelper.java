/*
 * Validates a newly registered customer by polling the SMS inbox for a confirmation code and
 * sending that code to the server. A single shared instance must be given a context and a wait
 * time by initialize before preformUserValidation or callUserValidationAPI, which throw otherwise;
 * terminate drops the instance so the next INSTANCE call builds a fresh uninitialized one. Polling
 * runs every 500 ms on a Handler and advances a progress counter toward the wait time. A new code
 * triggers a confirm request, and the response callback then reports success, resumes polling from
 * the last progress, or reports an error or time-out to the optional SMSValidationEvents listener.
 */
package pt.rocket.view.services.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerConfirmRequest;
import pt.rocket.framework.requests.CustomerResendConfirmationCodeRequest;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.utils.tracking.TrackingManager;

public class SMSValitionsHelper {

    private static final String TAG = SMSValitionsHelper.class.getSimpleName();

    /**
     * Listener for UI updates; every call site checks for null, so running with no listener only
     * skips these notifications.
     */
    public interface SMSValidationEvents {
        public void onSuccessEvent(Bundle bundle);

        public void onErrorEvent(Bundle bundle);

        /**
         * Receives elapsed milliseconds, from 0 up to the max wait.
         */
        public void onUpdateProgress(int progress);
        
        public void onTimeOut();
    }

    private static SMSValitionsHelper sInstance = null;

    private boolean mSkippedValidation = false;
    private ContentResolver mContentResolver;
    private SMSValidationEvents mValidationEvents = null;
    /**
     * Indexes used elsewhere: 1 is the sender address in the query filter, and 2 and 3 are the
     * person and body read while parsing.
     */
    private final String[] mSMSCols = { "_id", "address", "person", "body" };

    private Context mContext;
    /**
     * In milliseconds; replaced by initialize, which also copies it into mMaxProgress.
     */
    private int mMaxWait = (5 * 1000);

    private int mMaxProgress = mMaxWait;
    private int mCurrentProgress;
    /**
     * Progress at which the last new code was found; a retry after a failed confirm resumes from
     * here instead of 0.
     */
    private int mLastProgress;

    private String mValidationCode = "";
    /**
     * Codes already sent for confirmation, so polling the same message again does not resend one;
     * cleared on successful confirmation and replaced on initialize.
     */
    private ArrayList<String> mTestedCodes = new ArrayList<String>();
    private boolean manualValidation = false;
    private int mUserID = 0;

    private boolean mIsInitialized = false;
    private boolean mIsCanceled = false;
    
    private boolean mHasTimedOut = false;

    private SMSValitionsHelper() {
        mIsInitialized = false;
    }

    /**
     * Lazily creates the instance with a plain null check; after terminate this returns a new
     * instance that needs initialize again.
     */
    public static SMSValitionsHelper INSTANCE() {
        if (SMSValitionsHelper.sInstance == null) {
            setInstance(new SMSValitionsHelper());
        }
        return sInstance;
    }

    private static void setInstance(SMSValitionsHelper instance) {
        SMSValitionsHelper.sInstance = instance;
    }

    public void initialize(Context context) {
        // A value of -1 selects the country's configured maximum waiting time.
        initialize(context, -1, false);
    }

    public void initialize(Context context, int maxWait,  boolean skippedValidation) {
    	mSkippedValidation = skippedValidation;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        if(-1 == maxWait) {
            mMaxWait = CustomApplication.INSTANCE.getCountry().getMaxWaitingTime();
        } else {
            mMaxWait = maxWait;
        }
        // values below 1000 are treated as seconds
        if(1000 > mMaxWait) {
            // For example, 60 becomes 60000 ms, while the service's 120000 is kept; at 500 ms per
            // poll that is 240 polls.
            mMaxWait = mMaxWait * 1000;
        }
        mMaxProgress = mMaxWait;
        Log.d(TAG, " ---- SMS MAX WAIT ---- ->" + mMaxWait + " ; " +CustomApplication.INSTANCE.getCountry().getMaxWaitingTime());
        mCurrentProgress = 0;
        mLastProgress = 0;
        mIsInitialized = true;
        mIsCanceled = false;
        mHasTimedOut = false;
        // Confirmation is sent for the current customer id, or for 0 when no customer is set.
        mUserID = CustomApplication.CUSTOMER != null ? CustomApplication.CUSTOMER.getId() : 0;
        mTestedCodes = new ArrayList<String>();
    }

    /**
     * Clearing the initialized flag also stops a posted polling runnable at its next run, since
     * the runnable checks that flag.
     */
    public void terminate() {
        mValidationEvents = null;
        setInstance(null);
        mContentResolver = null;
        mCurrentProgress = 0;
        mLastProgress = 0;
        mIsInitialized = false;
        mIsCanceled = false;
    }
    
    public void cancel() {
        cancel(true);
    }

    /**
     * Setting mIsCanceled stops polling and makes later request callbacks return early; with
     * cancelPolling false the listener is not told of the reset progress.
     */
    public void cancel(boolean cancelPolling) {
        mIsCanceled = true;
        mCurrentProgress = 0;
        if (mValidationEvents != null && cancelPolling) {
            mValidationEvents.onUpdateProgress(mCurrentProgress);
        }
    }

    public void setSMSValidationEvents(SMSValidationEvents events) {
        mValidationEvents = events;
    }

    public int getMaxWait() {
        return mMaxWait;
    }
    public void preformUserValidation(boolean requestSMS, ContentValues formData){
        preformUserValidation(requestSMS,false, formData);
    }
    /**
     * With requestSMS, the server is asked to resend the code, and polling starts only after that
     * succeeds. Otherwise polling starts now if the device has a SIM; without one, the time-out is
     * reported at once. forceStopCurrentProgress true resumes from mLastProgress instead of 0.
     */
    public void preformUserValidation(boolean requestSMS, boolean forceStopCurrentProgress, ContentValues formData) {
        if (!mIsInitialized) {
            throw new RuntimeException("The SMSValitionsHelper must be initialized before using!");
        }
        
        // Clears a previous cancel so the new round's polls and callbacks are not dropped.
        mIsCanceled = false;
        mSmsHandling.removeCallbacks(mSmsPollingRunner);
        if (requestSMS) {
            manualValidation = true;
            callRequestSMSAPI(formData);
        } else {
            if (Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())) {
                mHasTimedOut = false;
                //here we restart the progress or we continue
                manualValidation = false;
                mCurrentProgress = (!forceStopCurrentProgress) ? 0 : mLastProgress;
                if (mValidationEvents != null) {
                    mValidationEvents.onUpdateProgress(mCurrentProgress);
                }
                // The first poll runs after 500 ms, and the runnable repeats at that interval.
                mSmsHandling.postDelayed(mSmsPollingRunner, 500);
            } else {
                mHasTimedOut = true;
                if (mValidationEvents != null) {
                    mValidationEvents.onTimeOut();
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so polls
     * and callbacks run there.
     */
    private final Handler mSmsHandling = new Handler();
    private final Runnable mSmsPollingRunner = new Runnable() {
        @Override
        public void run() {
            if (!mIsCanceled && mIsInitialized) { 
                boolean found;
                // Stops when a new code is found or progress reaches the max. With a max of 1000,
                // the first poll reaches 500 and reposts; the second reaches 1000 and ends as a
                // time-out if nothing new was found.
                if (!(found = pollSMS()) && mMaxProgress > mCurrentProgress) {
                    mSmsHandling.postDelayed(this, 500);
                } else {
                    if (found) {
                        callUserValidationAPI(mValidationCode);
                    } else {
                        //Track here on "skip."
                        if(mSkippedValidation){
                        
                        // The skipped-validation event is tracked only on time-out, never when a
                        // code is found.
                        Bundle bundle= new Bundle();
                        bundle.putString("category", "Register");
                        bundle.putString("action", "RegisterVerificationSkipped");
                        if (CustomApplication.CUSTOMER != null) {
                            bundle.putString("label", CustomApplication.CUSTOMER.getId() + "");
                            bundle.putString("user_id", CustomApplication.CUSTOMER.getId() + "");
                        }
                            TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_SKIPPED, bundle);
                        }
                        if (null != mValidationEvents) {
                            mHasTimedOut = true;
                            mValidationEvents.onTimeOut();
                        }
                        Log.d(TAG, "---- NOT FOUND ----");
                    }
                }
            }
        }
    };

    private boolean pollSMS() {
        boolean found = false;

        // Reads only inbox rows whose address equals the country's SMS alias, newest first, so the
        // latest message is parsed first.
        Uri uri = Uri.parse("content://sms/inbox");
        String selection = mSMSCols[1]
                + "='"
                + CustomApplication.INSTANCE.getCountry().getSmsAliasByUms()
                + "'";
        Cursor cur = mContentResolver.query(uri, mSMSCols, selection, null, "date desc");
        Pattern pattern = Pattern.compile("\\s:\\s.{4}");

        if (cur != null) {
            // Stops at the first message holding a code not yet tried; older messages are not
            // examined.
            while (cur.moveToNext() && !found) {
                found = parseSMSMessage(pattern, cur);
            }
            cur.close();
        }

        // Each poll adds 500 ms until the max is reached, then pins progress at the max.
        if (mMaxProgress > mCurrentProgress) {
            mCurrentProgress += 500;
            if (found) {
                // Remembered so that a failed confirm of this code resumes the countdown from
                // here.
                mLastProgress = mCurrentProgress;
            }
        } else {
            mCurrentProgress = mMaxProgress;
        }

        if (mValidationEvents != null) {
            mValidationEvents.onUpdateProgress(mCurrentProgress);
        }
        Log.d(TAG, " --- POLL SMS PROGRESS --- ->" + mCurrentProgress);
        return found;
    }

    private boolean parseSMSMessage(Pattern pattern, Cursor cur) {
        String str = "From :" + cur.getString(1) + "@" + cur.getString(2) + "\n";

        boolean found = false;

        Log.d(TAG, str);

        if (null != cur.getString(3)) {
            // The pattern needs whitespace, a colon, whitespace and then any four characters, and
            // the last four are kept as the code. For example, a body containing "code : 1234"
            // matches " : 1234" and yields "1234".
            Matcher matcher = pattern.matcher(cur.getString(3));
            if (matcher.find()) {
                mValidationCode = matcher.group();
                mValidationCode = mValidationCode.substring(mValidationCode.length() - 4);
                Log.d(TAG, " --- VALIDATION CODE FOUND --- ");
                // A code seen before still overwrites mValidationCode but is not reported as
                // found.
                if (!mTestedCodes.contains(mValidationCode)) {
                    found = true;
                    mTestedCodes.add(mValidationCode);
                }
            }
        }
        return found;
    }

    private void callRequestSMSAPI(ContentValues formData) {
        final Bundle params = new Bundle();
        params.putParcelable("form_data", formData);
        RequestManager.newRequest(new CustomerResendConfirmationCodeRequest())
                .setParameters(params)
                .setCallback(mResponseCallback)
                .execute();
    }
    /**
     * Setting mHasTimedOut here makes a failed confirm report an error instead of resuming
     * polling.
     */
    public void callUserValidationAPI(String userCode, boolean manualValidation) {
        mHasTimedOut = true;
        this.manualValidation = manualValidation;
        callUserValidationAPI(userCode);
    }

    public void callUserValidationAPI(String userCode) {
        if (!mIsInitialized) {
            throw new RuntimeException("The SMSValitionsHelper must be initialized before using!");
        }
        final Bundle params = new Bundle();
        ContentValues values = new ContentValues();
        // The customer id comes from initialize, not from the current customer at call time.
        values.put("ConfirmRegistrationForm[customerId]", mUserID);
        values.put("ConfirmRegistrationForm[key]", userCode);
        params.putParcelable("form_data", values);
        RequestManager.newRequest(new CustomerConfirmRequest())
                .setParameters(params)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Both request types share this callback; the handlers dispatch on the request's event type.
     */
    final IResponseCallback mResponseCallback = new IResponseCallback() {
        @Override
        public void onRequestError(BaseRequest request) {
            SMSValitionsHelper.this.onErrorEvent(request);
        }

        @Override
        public void onRequestComplete(BaseRequest request) {
            SMSValitionsHelper.this.onSuccessEvent(request);
        }
    };

    protected void onSuccessEvent(BaseRequest baseRequest) {
        if (mIsCanceled) {
            return;
        }

        switch (baseRequest.getEventType()) {
            // After a resend succeeds, polling restarts from zero progress, but only while the
            // helper is still initialized.
            case RESEND_SMS_CODE_EVENT:
                if (mValidationEvents != null) {
                    mValidationEvents.onSuccessEvent(baseRequest.getResponseBundle());
                }
                if (mIsInitialized) {
                    preformUserValidation(false,null);
                }
                break;
            case CONFIRM_USER_EVENT:
                final Bundle bundle = new Bundle();
                bundle.putString("category", "Register");
                if (CustomApplication.CUSTOMER != null) {
                    bundle.putString("label", CustomApplication.CUSTOMER.getId() + "");
                    bundle.putString("user_id", CustomApplication.CUSTOMER.getId() + "");
                    bundle.putString("screen_name", CustomApplication.CUSTOMER.getScreenName());
                }
                // manualValidation is true after a resend request or after a call passing true,
                // and false once automatic polling starts.
                if (manualValidation) {
                    bundle.putString("action", "RegisterVerificationManuallyCompleted");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_MANUALLY, bundle);
                } else {
                    bundle.putString("action", "RegisterVerificationAutoCompleted");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_AUTOMATICALLY, bundle);
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_SUCCESS, bundle);
                // Clearing the tried codes and filling progress marks the round as complete.
                mTestedCodes.clear();
                mCurrentProgress = mMaxProgress;
                if (mValidationEvents != null) {
                    mValidationEvents.onUpdateProgress(mCurrentProgress);
                    mValidationEvents.onSuccessEvent(baseRequest.getResponseBundle());
                }

                break;

            default:
                break;
        }
    }

    protected boolean onErrorEvent(BaseRequest baseRequest) {
        if (mIsCanceled) {
            return true;
        }
        
        switch (baseRequest.getEventType()) {
            case CONFIRM_USER_EVENT:
                // An automatic attempt that fails before time-out keeps polling from
                // mLastProgress, waiting for a newer code; manual or timed-out attempts go to the
                // listener's error event instead. The failure is tracked either way.
                if (!manualValidation && !mHasTimedOut && mIsInitialized) {
                    //Do not reset progress
                    preformUserValidation(false, true, null);
                } else {
                    if (mValidationEvents != null) {
                        mValidationEvents.onErrorEvent(baseRequest.getResponseBundle());
                    }
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_FAILED, new Bundle());
                break;
            default:
                if (mValidationEvents != null) {
                    mValidationEvents.onErrorEvent(baseRequest.getResponseBundle());
                }
                break;
        }
        // Always true; a cancelled helper also returns true without notifying anyone.
        return true;
    }
    
}
