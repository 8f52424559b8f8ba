/*
 * Runs the account sign-up screen, which offers an email form plus Facebook and Google sign-in and
 * sends the user onward once the backend accepts them. For the form, widget input is copied into
 * fields, checked locally and sent as a CustomerCreateRequest. For social sign-in, the code
 * fetches the provider profile, downloads its photo on a background task, saves it to a private
 * file and sends a login or register request. Backend replies arrive in onSuccessEvent and
 * onErrorEvent; a "not registered" social error opens a username dialog, and the user's choice
 * re-enters the social flow with mIsRegistering set. Form values survive leaving the screen
 * through a static Bundle that onPause writes and onResume reads.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerCreateRequest;
import pt.rocket.framework.requests.CustomerFacebookLoginRequest;
import pt.rocket.framework.requests.CustomerFaceboookRegisterRequest;
import pt.rocket.framework.requests.CustomerGoogleLoginRequest;
import pt.rocket.framework.requests.CustomerGoogleRegisterRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.adapters.GenderSpinnerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.EmailSuggestionsEditText;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.fragments.facebook.FacebookUtils;
import pt.rocket.view.interfaces.ITermsCallback;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.SimpleDatasetObject;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.views.TouchableSpan;

/**
 * The fragment is its own click listener for the form widgets, its own Facebook login callback,
 * the Graph callback for the profile request, the Google connection-failure listener and the terms
 * callback for the username dialog. The social buttons use the separate mOnClickListener instead.
 */
public class RegistrationFragment extends BaseFragment implements
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, GraphRequest.GraphJSONObjectCallback,
        FacebookCallback<LoginResult>, ITermsCallback {
    /**
     * Request code used to start the Google sign-in intent and to recognise that intent's result
     * in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Facebook permission name. It is checked against the permissions the user just denied, and it
     * is requested again when the profile comes back without an id.
     */
    private static final String FACEBOOK_EMAIL = "email";
    /**
     * Created in onCreate before the view exists. onActivityResult hands every activity result to
     * it so the LoginButton callback, which is this fragment, receives the Facebook outcome.
     */
    CallbackManager mCallbackManager;

    /**
     * Origin given in the "location" argument. It is only sent as loginLocation in failure
     * tracking bundles.
     */
    private String mLocation = "";

    private EmailSuggestionsEditText mEmailEditText;

    private EditText mUsernameEditText;

    private EditText mPasswordEditText;

    private EditText mPassword2EditText;

    private View mTogglePassword2;

    private View mTogglePassword;

    private View mGenderSpinnerLine;

    /**
     * Gender id picked in the spinner, either "male" or "female". It stays null until the user
     * chooses, and validation fails while it is null or empty.
     */
    private String mGender;

    private CustomSpinner mGenderSpinner;

    private TextView mGenderTextView;

    private ArrayList<GenericObject> mGenderOptions;

    /**
     * Snapshots of the form taken by getCurrentValues or validateFields. saveCurrentStates writes
     * these fields, and the sign-up request sends them, not the widgets directly.
     */
    private String mUsername;

    private String mEmail;

    private String mPassword;

    private String mPassword2;

    private boolean mOffers = false;

    /**
     * Starts true but is overwritten from the terms checkbox before each save or send.
     */
    private boolean mTerms = true;

    /**
     * Whether the first password is shown as plain text. Each tap on its toggle view flips it.
     */
    private boolean mViewPassword = false;

    private boolean mViewPassword2 = false;

    private FragmentType mNextFragmentType;

    /**
     * Set in onCreate only from whether the "facebook_is_available" argument key exists, and later
     * overwritten from the saved state. When it is false, onResume sets the registration title.
     */
    boolean mContainsFacebookAvailable;

    private CheckBox mOffersCheckBox;

    private CheckBox mTermsCheckBox;

    /**
     * Spinner position of the chosen gender, or -1 when none is chosen. initializeGenderOptions
     * selects this position again after the adapter is rebuilt.
     */
    private int mCurrentGenderPosition = -1;

    /**
     * Starts true, so typing in either password field clears the error on the other field. It
     * becomes false once a check finds both passwords equal, and that stops the clearing.
     */
    private boolean mPasswordsDontMatch = true;

    /**
     * Country setting read in onCreate. When it is false, the terms checkbox and link are hidden,
     * terms are not validated and terms_accepted is not sent.
     */
    private boolean mShowTermsCheckout = true;

    /**
     * Set when Facebook returns a profile without an email. From then on, the custom Facebook
     * button shows the error message instead of starting a login.
     */
    private boolean mErrorLoginFB = false;
    /**
     * True while the username dialog is open. Picking either dialog option sets it back to false.
     */
    private boolean mIsShowingPopup = false;

    /**
     * Screen name suggested by the backend with a social error. It is shown in the dialog and
     * passed to the terms screen.
     */
    private String mUsernameSuggestion = "";

    /**
     * The GoogleApiClient used for logging in into the Google Service
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Controls logic to know if the request is to create a social user
     */
    private boolean mIsRegistering = false;

    /**
     * JSON stores info on the facebook person logging in. Stores email.
     */
    private JSONObject mFacebookUser;

    /**
     * Stores info on the google person logging in.
     */
    private GoogleSignInAccount mCurrentGoogleAccount;
    /**
     * Form state kept between screens
     */
    private static Bundle sSavedInstanceState;

    public RegistrationFragment() {
        super(R.string.STRING_LOGINREGISTER_EMAIL_REGISTER, null, true);
    }

    /**
     * Handles the username dialog. Position 0 carries the typed username and sends a social
     * register request. Position 1 abandons social sign-up: it clears the stored Google
     * credentials, logs out of Facebook and hides the loader, which stayed visible while the
     * dialog was open.
     */
    private final DialogGenericFragment.GenericDialogListener mUsernameClickListener = new DialogGenericFragment.GenericDialogListener() {
        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType type, Object selected, int position) {
            mIsShowingPopup = false;

            if (position == 0) {
                String username = (String) selected;
                executeAPISocialRegister(username);
            } else if (position == 1) {
                CustomApplication.INSTANCE.clearGoogleCredentials();
                FacebookUtils.facebookLogout();
                getBaseActivity().hideLoading();
            }
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results that arrive after the UI is gone are dropped, so neither the Facebook nor the
        // Google handling runs for them.
        if(!isFragmentUIActive()) {
            return;
        }

        Log.e("onActivityResult", "requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook delivers its login result through the CallbackManager, so every result is
        // passed on here. Passing one that Facebook does not own is harmless.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // The account is null when sign-in was cancelled or failed. It is stored in the
            // application either way, so a later executeAPISocialRegister falls back to whatever
            // account was stored last.
            mCurrentGoogleAccount = result.getSignInAccount();

            CustomApplication.INSTANCE.storeTempGoogleAccount(mCurrentGoogleAccount);
            if (mCurrentGoogleAccount != null) {
                // An empty username marks a plain login attempt. The backend's reply decides
                // whether the username dialog is needed.
                requestGoogleLogin("");
            }
        }
    }

    /**
     * Triggers intent to log in with google service
     */
    private void signIn() {
        // The intent uses the client built or reused in onCreateView, so signIn can only run after
        // the view has been created.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.REGISTRATION;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView registers the LoginButton callback against it.
        mCallbackManager = CallbackManager.Factory.create();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only the presence of the key counts; its value is never read.
            mContainsFacebookAvailable = bundle.containsKey("facebook_is_available");
            if (bundle.containsKey("location")) {
                mLocation = bundle.getString("location");
            }
        }
        else {
            mContainsFacebookAvailable = false;
        }
        // Start time that the timing event in onResume reports as begin_time.
        mBeginRequestMillis = System.currentTimeMillis();

        mShowTermsCheckout = CustomApplication.INSTANCE.getCountry().getShowTermsRegistration();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, with a null bundle the first time the screen is shown. In that
        // case restoreStates only rebuilds the gender spinner and clears the field errors.
        restoreStates(sSavedInstanceState);

        if (!mContainsFacebookAvailable) {
            getBaseActivity().setTitle(R.string.STRING_LOGINREGISTER_EMAIL_REGISTER);
        }

        // Track the screen
        Bundle bundle = new Bundle();

        bundle.putString("screen_name", "Registration Form");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.REGISTRATION, bundle);

        // Track the timing -- screen duration
        bundle.putLong("begin_time", mBeginRequestMillis);

        // The same bundle is reused, so the timing event also carries the screen_name put in for
        // the screen event.
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.REGISTRATION, bundle);

        // Hides the keyboard after 250 ms. The step is skipped if by then the fragment is no
        // longer visible or has been detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible() && !isDetached()) {
                    getBaseActivity().hideSoftKeyboard();
                }
            }
        }, 250);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The widgets are read into the fields first, because saveCurrentStates writes the fields
        // rather than the widgets. When no static bundle exists yet, a new one is created and
        // kept.
        getCurrentValues();
        saveCurrentStates(sSavedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // When the base class does not consume the back press, the login screen is shown instead.
        // Back is reported as handled in both cases.
        if(!super.onBackPressed()) {
            ScreenManager.newScreen(FragmentType.LOGIN).show(getBaseActivity());
            return true;
        }

        return true;
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        switch (request.getEventType()) {
            case REGISTER_ACCOUNT_EVENT:
                CustomApplication.INSTANCE.setLoggedIn(true);
                android.util.Log.d(TAG, "registrationCompletedEvent : success");
                getBaseActivity().hideSoftKeyboard();
                getBaseActivity().updateNavigationDrawerInfo();

                // Dropping the static bundle stops the next visit from refilling the old form.
                // cleanCurrentState then empties the widgets, so the onPause that follows saves an
                // empty form.
                sSavedInstanceState = null;
                cleanCurrentState();

                Bundle bundle = new Bundle();
                bundle.putString("category", "Register");
                bundle.putString("action", "RegisterSuccess");

                bundle.putString(
                        "label",
                        CustomApplication.CUSTOMER.getIdAsString());

                bundle.putString(
                        "user_id",
                        CustomApplication.CUSTOMER.getIdAsString());

                bundle.putString(
                        "screen_name",
                        CustomApplication.CUSTOMER.getScreenName());

                bundle.putString(
                        "gender",
                        CustomApplication.CUSTOMER.getGender().name());

                // mOffers holds the checkbox state that validateFields captured when the form was
                // sent.
                bundle.putBoolean(
                        "signup_newsletter",
                        mOffers);

                // Subscribing through the form fires an extra newsletter event, using the same
                // bundle, before the registration event.
                if (mOffers) {
                    TrackingManager.trackEvent(
                            TrackingManager.TrackingEvent.NEWSLETTER_SUBSCRIBE_ACCOUNT_CREATION,
                            bundle);
                }

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_SUCCESSFULLY, bundle);

                CustomApplication.INSTANCE.setNewCustomer(true);
                CustomApplication.INSTANCE.setFirstListingCreatedState(false);

                if (CustomApplication.INSTANCE.isLoggedIn()) {
                    getBaseActivity().displayInformationMessage(getBaseActivity().getString(R.string.STRING_REGISTRATION_SUCCESS), false);
                    goToNextStep();
                }
                break;
            // Success for social register and social login goes through the same flags, tracking
            // and routing.
            case GOOGLE_REGISTER_EVENT:
            case FACEBOOK_REGISTER_EVENT:
            case GOOGLE_LOGIN_EVENT:
            case FACEBOOK_LOGIN_EVENT:
                CustomApplication.INSTANCE.setNewCustomer(true);
                CustomApplication.INSTANCE.setFirstListingCreatedState(false);
                socialLoginSuccessEvent(request.getResponseBundle(), request.getEventType());
                break;
        }
    }

    /**
     * Sends login tracking, plus registration tracking when the response bundle has a "username"
     * key. It then shows a welcome or backend message and moves to the next screen. Tracking reads
     * CustomApplication.CUSTOMER, so the customer must already be filled in when a social success
     * event arrives.
     */
    private void socialLoginSuccessEvent(Bundle bundle, EventType type) {
        Bundle loginBundle = new Bundle();
        loginBundle.putString("category", "Login");

        loginBundle.putString(
                "label",
                CustomApplication.CUSTOMER.getIdAsString());

        loginBundle.putString(
                "user_id",
                CustomApplication.CUSTOMER.getIdAsString());

        loginBundle.putInt(
                "number_of_purchases",
                CustomApplication.CUSTOMER.getTotalOrders());

        loginBundle.putString(
                "gender",
                CustomApplication.CUSTOMER.getGender().name());

        Bundle registerBundle = new Bundle();

        if (type == EventType.GOOGLE_LOGIN_EVENT) {
            loginBundle.putString("action", "LoginSuccessGoogle");
            Log.i("GoogleAnalyticsTracker", " bundle.containsKey(SOCIAL_LOGIN_USERNAME) " + bundle.containsKey("username"));

            if (bundle.containsKey("username")) {
                registerBundle.putString("category", "Register");

                registerBundle.putString(
                        "label",
                        CustomApplication.CUSTOMER.getIdAsString());

                registerBundle.putString("action", "RegisterSuccessGoogle");
                registerBundle.putString(
                        "label",
                        CustomApplication.CUSTOMER.getIdAsString());

                TrackingManager.trackEvent(
                        TrackingManager.TrackingEvent.GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY,
                        registerBundle);
            }

            TrackingManager.trackEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_LOGIN_SUCCESSFULLY, loginBundle);
        } else {
            loginBundle.putString("action", "LoginSuccessFB");
            if (bundle.containsKey("username")) {
                registerBundle.putString("category", "Register");

                registerBundle.putString(
                        "label",
                        CustomApplication.CUSTOMER.getIdAsString());

                registerBundle.putString("action", "RegisterSuccessFB");
                registerBundle.putString(
                        "label",
                        CustomApplication.CUSTOMER.getIdAsString());
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_SUCCESSFULLY, registerBundle);
            }

            TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_LOGIN_SUCCESSFULLY, loginBundle);
        }

        Bundle nextStepBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();
        // Merges this screen's arguments into the next-step bundle so parameters given to this
        // screen reach the destination. Nothing is merged when either bundle is null.
        if(getArguments() != null && nextStepBundle != null) {
            nextStepBundle.putAll(getArguments());
        }

        CustomApplication.INSTANCE.setLoggedIn(true);
        Log.d(TAG, "loginCompletedEvent : success");
        HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) bundle
                .getSerializable("validate");

        int count = 0;

        StringBuilder loginMessage = new StringBuilder();
        // Joins the backend's "validate" messages with ", ". For example, messages ["A", "B"] give
        // "A, B", and no messages give an empty string.
        if (errorMessages != null && !errorMessages.isEmpty()) {
            if (errorMessages.get("validate") != null) {
                List<String> messages = errorMessages.get("validate");
                for (String message : messages) {
                    if (count != 0) {
                        loginMessage.append(", ");
                    }
                    count++;
                    loginMessage.append(message);
                }
            }
        }

        // The text equals one of these codes only when that code is the sole message. Two messages
        // joined with a comma fall through to the next branch and are shown as they are.
        if ("CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST".equals(loginMessage.toString()) || "CUSTOMER_GOOGLE_LOGIN_ALREADY_EXIST".equals(loginMessage.toString())) {
            String titleFB = String.format(getString(R.string.STRING_FB_ACCOUNT_EXISTS), CustomApplication.CUSTOMER.getScreenName());
            getBaseActivity().displayInformationMessage(titleFB, false);
        } else if (loginMessage.length() != 0) {
            getBaseActivity().displayInformationMessage(loginMessage.toString(), false);
        } else {
            // With no backend messages, a welcome text containing the shop name is shown.
            getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_WELCOME_KAYMU),
                    getString(R.string.shopname)), false);
        }
        getBaseActivity().updateNavigationDrawerInfo();
        getBaseActivity().hideLoading();
        goToNextStep();
    }


    public void goToNextStep() {
        // The next destination comes from the application's registration step support, which is
        // shared with other screens. HOME is used when it names none.
        mNextFragmentType = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType();

        if (mNextFragmentType == null) {
            mNextFragmentType = FragmentType.HOME;
        }

        nextScreenAfterLogin(CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle());
    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        Bundle bundle;
        Bundle bundleResult = request.getResponseBundle();
        switch (request.getEventType()) {
            case GOOGLE_REGISTER_EVENT:
            case FACEBOOK_REGISTER_EVENT:
            case GOOGLE_LOGIN_EVENT:
            case FACEBOOK_LOGIN_EVENT:
                // socialLoginErrorEvent returns true only in the never-registered case, which
                // opens the username dialog. Returning here leaves the loader visible and skips
                // the Facebook logout.
                if (socialLoginErrorEvent(bundleResult, request.getEventType())) {
                    return true;
                }
                // For the other social errors the Facebook session is dropped, so the next attempt
                // starts without a cached login.
                FacebookUtils.facebookLogout();
                break;
            case REGISTER_ACCOUNT_EVENT:
            default:
                bundle = new Bundle();
                bundle.putString("category", "Register");
                bundle.putString("action", "RegisterFailed");

                // Marks each field the backend rejected and returns their combined messages, which
                // become the tracking label.
                String loginErrorMessage = showFormErrors(request.getResponseBundle());

                // Uses the generic login error as the label when no field error was named.
                if (loginErrorMessage.isEmpty()) {
                    loginErrorMessage = getString(R.string.STRING_LOGINREGISTER_LOGIN_ERROR);
                }

                bundle.putString("loginLocation", mLocation);
                bundle.putString("label", loginErrorMessage);

                // A plain request error hides the generic error view and shows a generic failure
                // message. Any other error code, network errors included, shows the no-connection
                // message.
                if (!request.getErrorCode().isNetworkError() && ErrorCode.REQUEST_ERROR == request.getErrorCode()) {
                    getBaseActivity().hideGenericErrorView();
                    getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_SAVE_ADDRESS_ERROR), true);
                } else {
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_NO_INTERNET_CONNECTION), true);
                }

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.REGISTRATION_FAILED, bundle);
                break;
        }

        // Every path except the early social return ends with the loader hidden and the error
        // reported as handled.
        getBaseActivity().hideLoading();
        return true;
    }

    /**
     * Reads per-field messages from "responseerrormessagewithids" for screen_name, email, password
     * and password2, in that order. Each entry found is marked on its field and appended after ",
     * ", so the result starts with a comma: errors on username and password give ", u, p". It
     * returns "" when no field matches.
     */
    private String showFormErrors(Bundle bundle) {
        HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) bundle
                .getSerializable("responseerrormessagewithids");
        String generalMessage = "";
        if (errorMessages != null && !errorMessages.isEmpty()) {
            if (errorMessages.get("screen_name") != null) {
                String message = getMessagesFromErrorId(errorMessages.get("screen_name"));
                showError(mUsernameEditText, message);
                generalMessage = ", " + message;
            }
            if (errorMessages.get("email") != null) {
                String message = getMessagesFromErrorId(errorMessages.get("email"));
                showError(mEmailEditText, message);
                generalMessage = generalMessage + ", " + message;
            }
            if (errorMessages.get("password") != null) {
                String message = getMessagesFromErrorId(errorMessages.get("password"));
                showError(mPasswordEditText, message);
                generalMessage = generalMessage + ", " + message;
            }
            if (errorMessages.get("password2") != null) {
                String message = getMessagesFromErrorId(errorMessages.get("password2"));
                showError(mPassword2EditText, message);
                generalMessage = generalMessage + ", " + message;
            }

        }
        return generalMessage;
    }

    /**
     * Joins one field's messages with the platform line separator so several messages stack in
     * that field's error popup. A null or empty list gives "".
     */
    private static String getMessagesFromErrorId(List<String> messages) {

        int count = 0;
        StringBuilder loginMessage = new StringBuilder();
        if (messages != null) {
            for (String message : messages) {
                if (count != 0) {
                    loginMessage.append(System.getProperty("line.separator"));
                }
                loginMessage.append(message);
                count++;
            }
        }
        return loginMessage.toString();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.registration_fragment_layout, container, false);
        View fbLoginButton = view.findViewById(R.id.login_loginfacebook);
        View fsLoginButton = view.findViewById(R.id.fsign_in_button);
        View gLoginButton = view.findViewById(R.id.login_logingplus);
        View gsLoginButton = view.findViewById(R.id.gsign_in_button);

        View orLabel = view.findViewById(R.id.or_text_label);

        // The "or" label shows when at least one social provider is available. The Google branch
        // hides it only when Facebook is off as well.
        if (CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) {
            fbLoginButton.setVisibility(View.VISIBLE);
            orLabel.setVisibility(View.VISIBLE);
            fbLoginButton.setOnClickListener(mOnClickListener);
            fsLoginButton.setOnClickListener(mOnClickListener);
        } else {
            orLabel.setVisibility(View.GONE);
            fbLoginButton.setVisibility(View.GONE);
        }

        if (CustomApplication.INSTANCE.getCountry().isGoogleAvailable()) {
            gLoginButton.setVisibility(View.VISIBLE);
            orLabel.setVisibility(View.VISIBLE);
            gsLoginButton.setOnClickListener(mOnClickListener);
        } else {
            if (!CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) orLabel.setVisibility(View.GONE);
            gLoginButton.setVisibility(View.GONE);
        }

        // The visible custom Facebook button forwards taps to this LoginButton with performClick,
        // so the callback registered here receives every Facebook login started from the screen.
        if (CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) {
            //FACEBOOK layout SECTION
            LoginButton authButton = (LoginButton) view.findViewById(R.id.authButton);
            FacebookUtils.setFacebookLogin(authButton, this);
            authButton.setOnClickListener(mOnClickListener);
            Typeface tf = FontLoader.ROBOTO_REGULAR.getTypeface(getBaseActivity());
            authButton.setTypeface(tf);
            authButton.registerCallback(mCallbackManager, this);
        }

        // Requests profile, email and the Plus login scope. These options are only used when a new
        // client has to be built.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .build();

        // The client is kept on the application and reused. The auto-managed client tied to the
        // first activity is therefore shared by later instances of this screen.
        if (CustomApplication.INSTANCE.getGoogleApiClient() != null) {
            mGoogleApiClient = CustomApplication.INSTANCE.getGoogleApiClient();
        } else {
            Context appContext = getBaseActivity().getApplicationContext();
            mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                    .enableAutoManage(getActivity(), this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            CustomApplication.INSTANCE.setGoogleApiClient(mGoogleApiClient);
        }

        mUsernameEditText = (EditText) view.findViewById(R.id.registration_username);
        mEmailEditText = (EmailSuggestionsEditText) view.findViewById(R.id.registration_email);
        // Starts email domain suggestions as the user types in the email field.
        mEmailEditText.addTextChangedListener(mUserTextWatcher);
        CustomTextView termsTextView = (CustomTextView) view.findViewById(R.id.registration_terms);
        mPasswordEditText = (EditText) view.findViewById(R.id.registration_password);
        mPassword2EditText = (EditText) view.findViewById(R.id.registration_password2);

        // Switches both password fields to the default typeface, but only for right-to-left
        // layouts on API level 15.
        if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mPasswordEditText.setTypeface(Typeface.DEFAULT);
            mPassword2EditText.setTypeface(Typeface.DEFAULT);
        }

        mTogglePassword = view.findViewById(R.id.registration_toggle_password);
        mTogglePassword2 = view.findViewById(R.id.registration_toggle_password2);
        Button signUpButton = (Button) view.findViewById(R.id.registration_signup_button);
        mOffersCheckBox = (CheckBox) view.findViewById(R.id.registration_offers_checkbox);
        mOffersCheckBox.setChecked(mOffers);
        TextView offersTextView = (TextView) view.findViewById(R.id.registration_offers_label);
        offersTextView.setText(String.format(getString(R.string.STRING_REGISTRATION_OFFERS_BY_EMAIL),
                getString(R.string.shopname)));
        mTermsCheckBox = (CheckBox) view.findViewById(R.id.registration_terms_checkbox);
        // The terms box always starts unchecked. restoreStates checks it again from the saved
        // terms flag.
        mTermsCheckBox.setChecked(false);
        TextView termsLinkTextView = (TextView) view.findViewById(R.id.registration_terms_link);

        // Without a terms checkbox, the text itself carries the terms link. The link string is
        // appended after a space and wrapped in a clickable span.
        if (!mShowTermsCheckout) {
            mTermsCheckBox.setVisibility(View.GONE);
            termsLinkTextView.setVisibility(View.GONE);
            String termsText = String.format(getContext().getString(R.string.STRING_TERMS_SOCIAL_LOGIN),
                    getContext().getString(R.string.STRING_LOGINREGISTER_EMAIL_REGISTER));
            termsTextView.setText(termsText);
            termsTextView.setSingleLine(false);
            termsTextView.setMaxLines(2);

            String termsLink = getContext().getString(R.string.STRING_TERMS_AND_CONDITIONS);
            String completeText = termsText + " " + termsLink;

            // The span covers the first occurrence of the link text. For example, a 40-character
            // sentence followed by a space and a 5-character link gives start 41 and end 46.
            final int startIdx = completeText.indexOf(termsLink);
            final int endIdx = startIdx + termsLink.length();

            final SpannableString ss = new SpannableString(completeText);
            TouchableSpan span = new TouchableSpan(-14575885, Color.WHITE) {
                @Override
                public void onClick(final View widget) {
                    // The hidden link view still has this fragment as its click listener, so the
                    // span reuses the terms branch of onClick.
                    termsLinkTextView.performClick();
                }
            };
            ss.setSpan(span,startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is required for the span to receive touches at all.
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            termsTextView.setText(ss);
            termsTextView.setHighlightColor(Color.WHITE);
        } else {
            termsTextView.setSingleLine(true);
            termsTextView.setMaxLines(1);
        }


        mGenderSpinner = (CustomSpinner) view.findViewById(R.id.my_account_gender_value);
        mGenderTextView = (TextView) view.findViewById(R.id.my_account_gender);
        mGenderSpinnerLine = view.findViewById(R.id.my_account_gender_line);

        // ###### Autocomplete
        mUsernameEditText.setOnClickListener(this);
        mEmailEditText.setOnClickListener(this);

        // ###### Listeners
        mPasswordEditText.setOnClickListener(this);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Until a mismatch check has passed, editing the first password clears the
                // mismatch error shown on the second.
                if (mPasswordsDontMatch) {
                    showError(mPassword2EditText, null);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        mPassword2EditText.setOnClickListener(this);
        mPassword2EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The same rule applies in the other direction: editing the second password clears
                // the error on the first.
                if (mPasswordsDontMatch) {
                    showError(mPasswordEditText, null);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        mTogglePassword.setOnClickListener(this);
        mTogglePassword2.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        // The span in the terms sentence also reaches this listener, through performClick.
        termsLinkTextView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This also makes outState the static bundle, because saveCurrentStates keeps whichever
        // bundle it writes into.
        saveCurrentStates(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the field snapshot, not the widgets, so callers must run getCurrentValues or a
     * validation first. A null argument gets a fresh bundle. Either way the bundle becomes
     * sSavedInstanceState, which every instance of this fragment shares.
     */
    private void saveCurrentStates(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        android.util.Log.i(TAG, "code1saving state");
        savedInstanceState.putBoolean("contains_fb_available", mContainsFacebookAvailable);
        savedInstanceState.putString("RegistrationForm[screen_name]", mUsername);
        savedInstanceState.putString("RegistrationForm[email]", mEmail);
        savedInstanceState.putBoolean("RegistrationForm[newsletter]", mOffers);
        savedInstanceState.putString("RegistrationForm[password]", mPassword);
        savedInstanceState.putString("RegistrationForm[password2]", mPassword2);
        savedInstanceState.putBoolean("RegistrationForm[terms_accepted]", mTerms);
        savedInstanceState.putString("RegistrationForm[gender]", mGender);
        savedInstanceState.putInt("current_gender", mCurrentGenderPosition);
        sSavedInstanceState = savedInstanceState;
    }

    /**
     * Pushes the saved values back into the widgets, so it must run after onCreateView. Setting
     * the text fires the text watchers, and the errors they touch are cleared by removeErrors
     * afterwards.
     */
    private void restoreStates(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mContainsFacebookAvailable = savedInstanceState.getBoolean("contains_fb_available");
            mUsernameEditText.setText(savedInstanceState.getString("RegistrationForm[screen_name]"));
            mEmailEditText.setText(savedInstanceState.getString("RegistrationForm[email]"));
            mOffersCheckBox.setChecked(savedInstanceState.getBoolean("RegistrationForm[newsletter]"));
            mPasswordEditText.setText(savedInstanceState.getString("RegistrationForm[password]"));
            mPassword2EditText.setText(savedInstanceState.getString("RegistrationForm[password2]"));
            mGender = savedInstanceState.getString("RegistrationForm[gender]");
            mTermsCheckBox.setChecked(savedInstanceState.getBoolean("RegistrationForm[terms_accepted]"));
            mCurrentGenderPosition = savedInstanceState.getInt("current_gender");
        }
        // Runs even without saved state, because this is where the spinner gets its adapter.
        initializeGenderOptions();
        removeErrors();
    }

    /**
     * Passing null removes each field's error popup. The views are still marked as selected.
     */
    private void removeErrors() {
        showError(mUsernameEditText, null);
        showError(mEmailEditText, null);
        showError(mPasswordEditText, null);
        showError(mPassword2EditText, null);
    }

    /**
     * Resets the widgets and the gender choice to a starting form. The newsletter box ends up
     * checked and the terms box unchecked.
     */
    private void cleanCurrentState() {
        mUsernameEditText.setText("");
        mEmailEditText.setText("");
        mOffersCheckBox.setChecked(true);
        mPasswordEditText.setText("");
        mPassword2EditText.setText("");
        mTermsCheckBox.setChecked(false);

        mGender = null;
        mCurrentGenderPosition = -1;

        initializeGenderOptions();
    }

    /**
     * Initialize gender list and display title
     */
    private void initializeGenderOptions() {
        String spinnerTitle = null;
        mGenderOptions = new ArrayList<>();
        mGenderOptions.add(new GenericObject("male", getResources().getString(R.string.STRING_MALE)));
        mGenderOptions.add(new GenericObject("female", getResources().getString(R.string.STRING_FEMALE)));

        // The spinner title is the label of the option whose id equals mGender, ignoring case.
        // Otherwise it is the generic gender prompt.
        if (mGender != null) {
            for (GenericObject option : mGenderOptions) {
                if (mGender.equalsIgnoreCase(option.getId())) {
                    spinnerTitle = option.getName();
                    break;
                }
            }
        }

        // String of the title at the top of gender spinner
        if ((spinnerTitle == null) || spinnerTitle.isEmpty()) {
            spinnerTitle = getResources().getString(R.string.STRING_MY_ACCOUNT_GENDER_STRING);
        }

        GenderSpinnerAdapter spinnerAdapter = new GenderSpinnerAdapter(
                getBaseActivity(), spinnerTitle, mGenderOptions);

        // The listener and adapter are detached before the new adapter goes in, then attached
        // again.
        mGenderSpinner.setOnItemSelectedListener(null);
        mGenderSpinner.setAdapter(null);
        mGenderSpinner.setOnItemSelectedListener(mOnGenderSelectedListener);
        mGenderSpinner.setAdapter(spinnerAdapter);

        if (RegistrationFragment.this.mCurrentGenderPosition != -1) {
            mGenderSpinner.setSelection(mCurrentGenderPosition);
        } else {
            // A position equal to the option count (2) lies past both genders. onItemSelected
            // treats any such position as no choice.
            mGenderSpinner.setSelection(mGenderOptions.size());
        }

        mGenderSpinner.setEnabled(true);
        mGenderSpinner.setClickable(true);
    }

    @Override
    public void onClick(final View view) {
        if(view.getId() == R.id.registration_signup_button) {
            // Because of the short-circuit, validateWithSpecificError runs only when every text
            // field is filled and a gender is chosen.
            if (validateFields() && validateWithSpecificError()) {
                getBaseActivity().hideSoftKeyboard();

                getBaseActivity().showLoading(true);

                Bundle data = new Bundle();
                final ContentValues values = new ContentValues();

                values.put("RegistrationForm[screen_name]", mUsername);
                values.put("RegistrationForm[email]", mEmail);

                // Ask for the email to be sent when the device has no SIM
                if (!Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())) {
                    // Asks the backend to send an email, but only when the device reports no SIM.
                    values.put("RegistrationForm[send_email]", 1);
                }

                int offers = mOffers ? 1 : 0;
                values.put("RegistrationForm[newsletter]", offers);

                values.put("RegistrationForm[password]", mPassword);
                values.put("RegistrationForm[password2]", mPassword2);

                // terms_accepted is sent only when the terms checkbox is shown.
                if(mShowTermsCheckout){
                    int terms = mTerms ? 1 : 0;
                    values.put("RegistrationForm[terms_accepted]", terms);
                }

                values.put("RegistrationForm[gender]", mGender);
                data.putParcelable("form_data", values);
                // Asks the request to log the new customer in right after creating the account. A
                // success then arrives as REGISTER_ACCOUNT_EVENT.
                data.putBoolean("__autologin_requested__", true);
                RequestManager.newRequest(new CustomerCreateRequest()).setParameters(data)
                        .setCallback(mResponseCallback).execute();

            }
        } else if (view.getId() == R.id.registration_terms_link) {
            // Saves the form before opening the terms screen, so onResume can restore it on
            // return.
            getCurrentValues();
            saveCurrentStates(sSavedInstanceState);
            getBaseActivity().hideSoftKeyboard();
            // Start new activity
            Bundle extras = new Bundle();
            ScreenManager.newScreen(FragmentType.TERMS_OF_SERVICE).setParameters(extras).show(getBaseActivity());
        }// ##### Autocomplete hide return view ####
        else if (view.getId() == R.id.registration_username) {
            restoreInitialView(view);
            EditText editText = (EditText) view;
            editText.setHint(R.string.STRING_MY_ACCOUNT_USERNAME_STRING);
        } else if (view.getId() == R.id.registration_email) {
            restoreInitialView(view);
            EditText editText = (EditText) view;
            editText.setHint(R.string.STRING_REGISTRATION_EMAIL_HINT);
        } else if (view.getId() == R.id.registration_password) {
            restoreInitialView(mPassword2EditText);
            restoreInitialView(view);
            EditText editText = (EditText) view;
            editText.setHint(R.string.STRING_LOGINREGISTER_PASSWORD_HINT);
            mPassword2EditText.setHint(R.string.STRING_REGISTRATION_PASSWORD2_HINT);
        } else if (view.getId() == R.id.registration_password2) {
            restoreInitialView(mPasswordEditText);
            restoreInitialView(view);
            EditText editText = (EditText) view;
            editText.setHint(R.string.STRING_REGISTRATION_PASSWORD2_HINT);
            mPasswordEditText.setHint(R.string.STRING_LOGINREGISTER_PASSWORD_HINT);
        }

        // Starts a second chain, separate from the one above. The password toggles below are
        // therefore tested even after a field branch has matched.
        if (view.getId() == R.id.registration_phone_code) {
            restoreInitialView(view);
            EditText editText = (EditText) view;
            editText.setHint(R.string.STRING_USERVALIDATION_CODE_HINT);
        }

        // ##### Toggle password visibility
        else if (view.getId() == R.id.registration_toggle_password) {
            // Flips between showing the password as text and masking it again; the toggle's
            // selected state mirrors the choice.
            mViewPassword = !mViewPassword;
            mTogglePassword.setSelected(mViewPassword);
            if (mViewPassword) {
                mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (view.getId() == R.id.registration_toggle_password2) {
            // Same toggle for the confirmation field, tracked by its own flag.
            mViewPassword2 = !mViewPassword2;
            mTogglePassword2.setSelected(mViewPassword2);
            if (mViewPassword2) {
                mPassword2EditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mPassword2EditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /**
     * Unmarks the field, gives it focus and resets the hint colour. The view is cast to EditText,
     * so only edit fields can be passed.
     */
    private void restoreInitialView(View view) {
        view.setSelected(false);
        view.requestFocus();
        EditText editText = (EditText) view;
        editText.setHintTextColor(-9145228);
    }

    // ######## ERROR DIALOGS ########

    private void showEmptyError(View view, int textIdString) {
        // Marks the field as selected and shows the error text taken from a string resource.
        view.setSelected(true);
        final EditText editText = (EditText) view;
        editText.setError(getText(textIdString));
    }

    /**
     * A null errorString clears the popup, but the view is still marked as selected.
     */
    private static void showError(View view, String errorString) {
        view.setSelected(true);
        final EditText editText = (EditText) view;
        editText.setError(errorString);
    }

    /**
     * Gives the gender label and its underline the error colour. The underline is null-checked, so
     * a layout without it still works.
     */
    private void showSpinnerError(View view) {
        // ############# Spinner GENDER
        final TextView genderSpinner = (TextView) view;
        genderSpinner.setTextColor(-1894639);
        if (mGenderSpinnerLine != null) {
            mGenderSpinnerLine.setBackgroundColor(-1894639);
        }
    }

    /**
     * Puts back the normal gender colours. Every spinner selection calls this.
     */
    private void restoreInitialSpinner(View view) {
        // ############# Spinner GENDER
        final TextView genderSpinner = (TextView) view;
        genderSpinner.setTextColor(-4342339);
        if (mGenderSpinnerLine != null) {
            mGenderSpinnerLine.setBackgroundColor(503316480);
        }
    }

    // ######## VALIDATE FIELDS ########
    /**
     * Validates email, password match, terms and gender, showing the errors found
     */
    private boolean validateWithSpecificError() {
        // Marks each failing field on its own and builds one summary joined with ", " for the
        // bottom message. A missing gender only colours the label and adds no text.
        String errorText = "";
        boolean validated = true;

        mEmail = mEmailEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();
        mPassword2 = mPassword2EditText.getText().toString();

        android.util.Log.i(TAG, "code1validate validateWithSpecificError");
        if (!validateEmail()) {
            android.util.Log.i(TAG, "code1validate validateEmail error");
            errorText = errorText + getString(R.string.STRING_REGISTRATION_INVALID_EMAIL);

            // An empty email gets the missing-email text in its field, and any other invalid email
            // gets the invalid text. The summary always uses the invalid text.
            if (mEmail.isEmpty()) {
                showEmptyError(mEmailEditText, R.string.STRING_REGISTRATION_EMAIL_MISSING);
            } else {
                showError(mEmailEditText, getString(R.string.STRING_REGISTRATION_INVALID_EMAIL));
            }
            validated = false;
        }

        if (!validatePasswordMatch(mPassword, mPassword2)) {
            android.util.Log.i(TAG, "code1validate validatePasswordMatch error");
            if (!errorText.isEmpty()) {
                errorText = errorText + ", ";
            }
            errorText = errorText + getString(R.string.STRING_REGISTRATION_PASSWORD_DONT_MATCH);
            showError(mPasswordEditText, getString(R.string.STRING_REGISTRATION_PASSWORD_DONT_MATCH));
            showError(mPassword2EditText, getString(R.string.STRING_REGISTRATION_PASSWORD_DONT_MATCH));

            // Remembered so that typing in one password field clears the other field's mismatch
            // error.
            mPasswordsDontMatch = true;
            validated = false;
        } else {
            mPasswordsDontMatch = false;
        }

        // An unchecked terms box only adds to the summary message; no field is marked.
        if(mShowTermsCheckout && !mTermsCheckBox.isChecked()){
            validated = false;
            if (!errorText.isEmpty()) {
                errorText = errorText + ", ";
            }
            errorText = errorText + getString(R.string.STRING_REGISTRATION_SELECT_TERMS);
        }

        if (mGender == null) {
            showSpinnerError(mGenderTextView);
            validated = false;
        }

        // The message is shown only on failure. It can be empty when the gender is the only
        // failure.
        if(!validated) {
            getBaseActivity().displayInformationMessage(errorText, true);
        }

        return validated;
    }

    /**
     * Exact, case-sensitive comparison. Two empty passwords match, but validateFields rejects
     * empty fields before this runs.
     */
    private static boolean validatePasswordMatch(String password1, String password2) {
        return password1.equals(password2);
    }

    private boolean validateEmail() {
        return TextUtils.validateEmailField(mEmailEditText);
    }

    /**
     * Copies the widgets into the fields without any checks. It is used before saving the form.
     */
    private void getCurrentValues() {
        mUsername = mUsernameEditText.getText().toString();
        mEmail = mEmailEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();
        mPassword2 = mPassword2EditText.getText().toString();
        mOffers = mOffersCheckBox.isChecked();
        mTerms = mTermsCheckBox.isChecked();
    }

    /**
     * Takes the same snapshot as getCurrentValues, then checks the four text fields for emptiness.
     * It does not stop at the first failure, so every empty field gets its own mark. Both password
     * fields share the missing-password message, and text made only of spaces counts as filled.
     */
    private boolean validateFields() {
        boolean validated = true;
        mUsername = mUsernameEditText.getText().toString();
        mEmail = mEmailEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();
        mPassword2 = mPassword2EditText.getText().toString();
        mOffers = mOffersCheckBox.isChecked();
        mTerms = mTermsCheckBox.isChecked();

        EditText[] views = new EditText[]{mUsernameEditText, mEmailEditText, mPasswordEditText, mPassword2EditText};

        int[] messages = new int[]{R.string.STRING_REGISTRATION_USERNAME_MISSING, R.string.STRING_REGISTRATION_EMAIL_MISSING,
                R.string.STRING_REGISTRATION_PASSWORD_MISSING, R.string.STRING_REGISTRATION_PASSWORD_MISSING};

        for (int i = 0; i < views.length; i++) {
            final EditText view = views[i];
            if (!validateFieldString(view, messages[i])){
                validated = false;
            }
        }
        if ((mGender == null) || mGender.isEmpty()) {
            showSpinnerError(mGenderTextView);
            validated = false;
        }

        return validated;
    }

    private boolean validateFieldString(final EditText view, final int message) {
        boolean validated = true;
        final String value = view.getText().toString();
        if (value.isEmpty()) {
            showEmptyError(view, message);
            validated = false;
        }
        return validated;
    }

    /**
     * Called with the username typed into the dialog. If this instance lost the Google account,
     * the one stored in the application is used. Facebook is chosen whenever a Facebook profile
     * was captured; otherwise the Google path runs.
     */
    public void executeAPISocialRegister(String username) {
        if (mCurrentGoogleAccount == null) {
            mCurrentGoogleAccount = CustomApplication.INSTANCE.getTempGoogleAccount();
        }

        if (mFacebookUser != null) {
            requestFacebookLogin(mFacebookUser, username);
        } else {
            requestGoogleLogin(username);
        }
    }

    /**
     * Sets a graph request callback to process the resulting JSON data.
     */
    private void onFacebookSuccessLogin() {
        // The result goes to onCompleted with the profile fields listed here.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), this);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Asks facebook again for the email permission
     */
    public void repeatFacebookEmailRequest() {
        try {
            // Opens the Facebook permission dialog again, asking only for email. A null pointer
            // raised while launching it is logged and ignored.
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList(FACEBOOK_EMAIL));
        } catch (NullPointerException e) {
            Log.e(TAG, "Error trying to launch facebook dialog for requesting permissions", e);
        }
    }

    @Override
    public void onSuccess(LoginResult result) {
        Log.i("FACEBOOK_RESULTS", " onSuccess ");
        // Denying email only shows a warning. The profile request still goes ahead, and
        // execFacebookSocialLoginRequest stops later if the email is missing.
        if (result.getRecentlyDeniedPermissions().contains(FACEBOOK_EMAIL)) {
            getBaseActivity().displayInformationMessage(String.format(
                    getString(R.string.STRING_LOGIN_CUSTOMER_FACEBOOK_PERMISSION_REQUIRED),
                    getString(R.string.shopname)), true);
        }

        onFacebookSuccessLogin();
    }

    @Override
    public void onCancel() {
        Log.i("FACEBOOK_RESULTS", " onCancel ");

        // Drops any partial Facebook session and hides the loader shown when the LoginButton was
        // tapped.
        FacebookUtils.facebookLogout();
        getBaseActivity().hideLoading();
    }

    @Override
    public void onError(FacebookException error) {
        Log.i("FACEBOOK_RESULTS", " onError ");

        FacebookUtils.facebookLogout();
        getBaseActivity().displayInformationMessage(error.getLocalizedMessage(), true);
        getBaseActivity().hideLoading();
    }


    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        Log.i("FACEBOOK_RESULTS", " onCompleted ");

        // Keeps the profile so a later username choice can reuse it. A null profile only logs out.
        if (object != null) {
            mFacebookUser = object;
            // An empty username marks this as the first login attempt for this profile.
            requestFacebookLogin(object, "");
        } else {
            FacebookUtils.facebookLogout();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Shows the loader, asks the Graph API for the picture of the profile id, and hands the
     * returned URL to DownloadFacebookImageTask, which sends the backend request. If the response
     * lacks data.url, the JSONException is printed and no request is sent.
     */
    private void requestFacebookLogin(final JSONObject profileJson, final String username) {
        getBaseActivity().showLoading(true);
        String photoPath = "/" + profileJson.optString("id") + "/picture";
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), photoPath, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject data = response.getJSONObject();
                try {
                    String profileUrlResponse = data.getJSONObject("data").getString("url");
                    Log.i("FACEBOOK_RESULTS", " image url " + profileUrlResponse);

                    DownloadFacebookImageTask downloadImageTask = new DownloadFacebookImageTask(profileJson,username);
                    downloadImageTask.execute(profileUrlResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("redirect", "false"); //Set redirect to false to get the actual URL to the picture
        // Asks for the large variant of the profile picture.
        parameters.putString("type", "large");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Opens the terms of service screen for the social sign up
     */
    @Override
    public void callTermsAndConditions() {
        // Called by the username dialog, which receives this fragment as its terms callback. A
        // Facebook profile is passed on as JSON text, while a Google account is stored in the
        // application so executeAPISocialRegister can recover it after returning.
        Bundle extras = new Bundle();

        extras.putBoolean("from_login", true);
        extras.putString("pt.rocket.view.Customer", mUsernameSuggestion);
        if(mFacebookUser != null) {
            extras.putString("facebook_info", mFacebookUser.toString());
        } else {
            CustomApplication.INSTANCE.storeTempGoogleAccount(mCurrentGoogleAccount);
        }
        ScreenManager.newScreen(FragmentType.TERMS_OF_SERVICE).setParameters(extras).show(getBaseActivity());

        // mDialog is the username dialog opened by showDialiogReqFacebookUsername.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Where the facebook request is actually made
     */
    private void execFacebookSocialLoginRequest(final ContentValues values, final JSONObject profileJson, final String username) {
        // Checks run in order. A missing profile id re-asks for the email permission. A missing
        // email shows an error and sets mErrorLoginFB, which blocks the custom Facebook button
        // from then on.
        final String email = profileJson.optString("email");
        final String profileId = profileJson.optString("id");

        if(profileId.isEmpty()) {
            repeatFacebookEmailRequest();
            return;
        } else if (email.isEmpty()) {
            getBaseActivity().displayInformationMessage(String.format(
                    getString(R.string.STRING_ERROR_MESSAGE_FB_NUMBER),
                    getString(R.string.shopname)), true);
            mErrorLoginFB = true;
            getBaseActivity().hideLoading();
            return;
        }
        values.put("email", email);
        values.put("id", profileJson.optString("id"));
        values.put("first_name", profileJson.optString("first_name"));
        values.put("last_name", profileJson.optString("last_name"));
        values.put("gender", profileJson.optString("gender"));
        values.put("service", "facebook");
        values.put("email", email);
        // Any non-null username, including the empty string passed from onCompleted, is sent and
        // flagged under "username".
        if (username != null) {
            values.put("username", username);
        }

        Bundle bundle = new Bundle();
        if (username != null) {
            bundle.putBoolean("username", true);
        }

        bundle.putBoolean("__autologin_requested__", true);
        bundle.putParcelable("form_data", values);
        // A register request is sent only after the dialog has set mIsRegistering. The flag is
        // cleared right away, so the next Facebook request is a login again.
        if(mIsRegistering) {
            RequestManager.newRequest(new CustomerFaceboookRegisterRequest()).setParameters(bundle)
                    .setCallback(mResponseCallback).execute();
            mIsRegistering = false;
        } else {
            RequestManager.newRequest(new CustomerFacebookLoginRequest()).setParameters(bundle)
                    .setCallback(mResponseCallback).execute();
        }

    }

    // ################ LISTENERS ########################### //
    final AdapterView.OnItemSelectedListener mOnGenderSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (parent != null) {
                // Unmarks the spinner, which may still show the selected look from an earlier
                // error.
                parent.setSelected(false);
            }

            mCurrentGenderPosition = position;
            // A position past the options, such as the prompt at index 2, resets the stored
            // position to -1 but leaves mGender as it was.
            if (position < mGenderOptions.size()) {
                mGender = mGenderOptions.get(position).getId();
            } else {
                mCurrentGenderPosition = -1;
            }
            // Any selection removes the error colours set by showSpinnerError.
            restoreInitialSpinner(mGenderTextView);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };


    // ##### Autocomplete
    private final TextWatcher mUserTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            // Unmarks the focused view just before the email text changes, removing the look left
            // by an earlier error.
            View focusView = getBaseActivity().getCurrentFocus();
            if (focusView != null) {
                focusView.setSelected(false);
            }
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            final SimpleDatasetObject emailSuggestion = mEmailEditText.getEmailSelected();
            final String email = mEmailEditText.getText().toString();
            Log.i("SimpleDatasetText", " emailSuggestion.getValue() " + emailSuggestion.getValue());
            // A search runs only while the email field has focus, the text contains "@", and the
            // text differs from the suggestion last picked. Picking a suggestion therefore does
            // not start another search.
            if (email.contains("@") && mEmailEditText.hasFocus() && !email.isEmpty()) {
                if (!emailSuggestion.getValue().equals(s.toString())) {
                    android.util.Log.d(TAG, " EMAIL ----> SEARCH EXECUTED!!!!!");
                    mEmailEditText.executeSearch(email);
                }
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle extras = getArguments();
            // The custom Facebook button forwards to the LoginButton unless an earlier profile
            // came back without an email.
            if (view.getId() == R.id.fsign_in_button) {
                // call the actual fb
                if (getView() != null) {
                    if (mErrorLoginFB) {
                        getBaseActivity().displayInformationMessage(String.format(
                                getString(R.string.STRING_ERROR_MESSAGE_FB_NUMBER),
                                getString(R.string.shopname)), true);
                    } else {
                        final LoginButton authButton = (LoginButton) getView().findViewById(R.id.authButton);
                        authButton.performClick();
                    }
                }
            } else if(view.getId() == R.id.authButton) {
                // Tapping the LoginButton shows the loader while the Facebook flow runs and flags
                // that an external component is active.
                getBaseActivity().showLoading(true);
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            } else if (view.getId() == R.id.gsign_in_button) {
                Log.i(TAG, "code1social clicked google login!");
                // Starts Google sign-in; the result comes back through onActivityResult with
                // RC_SIGN_IN.
                signIn();
            }
        }
    };

    /**
     * Gets the user's google profile picture.
     */
    private class DownloadGoogleImageTask extends AsyncTask<String, Void, Bitmap> {
        private final String mUsername;

        public DownloadGoogleImageTask(String username) {
            this.mUsername = username;
        }

        /**
         * The urls argument is not used. The photo URL comes from the current Google account, and
         * a missing URL gives a null bitmap.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = "";
            if (mCurrentGoogleAccount.getPhotoUrl() != null) {
                urldisplay = mCurrentGoogleAccount.getPhotoUrl().toString();
            }

            Bitmap image = null;
            if (!urldisplay.isEmpty()) {
                // Asks for a larger picture by rewriting the size parameter, so
                // "...photo.jpg?sz=50" becomes "...photo.jpg?sz=400". URLs without that exact text
                // are left unchanged.
                urldisplay = urldisplay.replace("?sz=50", "?sz=400");

                Log.i("GOOGLE_IMAGE", " urldisplay " + urldisplay);
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    try {
                        image = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure to open or decode the image leaves it null. The login still goes
                    // ahead without a picture.
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return image;
        }

        /**
         * Runs on the main thread after the download. It saves the bitmap when there is one and
         * sends the request either way, adding "image" only when a file was produced.
         */
        protected void onPostExecute(Bitmap result) {
            final ContentValues values = new ContentValues();

            File imageFile = null;
            if (result != null) {
                imageFile = saveFileFromBmpIntrnlStorage(result);
            }

            if (imageFile != null) {
                values.put("image", imageFile.getAbsolutePath());
            }
            executeGoogleSocialLoginRequest(values,mUsername);
        }

        /**
         * Where the Google request is actually made
         */
        private void executeGoogleSocialLoginRequest(final ContentValues values, final String username) {
            // A non-empty username from the dialog wins and sets the "username" flag. Otherwise
            // the Google display name is sent as the username, without the flag.
            Log.d(TAG, "code1social: triggerEvent LogInEvent");
            Bundle bundle = new Bundle();
            values.put("service", "google");
            values.put("id", mCurrentGoogleAccount.getId());
            values.put("email", mCurrentGoogleAccount.getEmail());

            if (username != null && !username.isEmpty()) {
                values.put("username", username);
                bundle.putBoolean("username", true);
            } else if (mCurrentGoogleAccount.getDisplayName() != null && !mCurrentGoogleAccount.getDisplayName().isEmpty()) {
                values.put("username", mCurrentGoogleAccount.getDisplayName());
            }
            String displayName = mCurrentGoogleAccount.getDisplayName();
            // Splits the display name on single spaces. For "Ana Maria Silva", first is "Ana" and
            // last is "Maria Silva", joined from the second word on. "Ana" alone
            // gives an empty last name.
            String[] names = displayName != null ? displayName.split(" ") : new String[0];
            String firstName = "";
            String lastName = "";
            // names is never null at this point. A null display name gives an empty array, so both
            // names stay empty.
            if (names != null && names.length > 0) {
                firstName = names[0];

                names[0] = "";
                lastName = StringUtils.join(names, " ", 1, names.length);
            }
            values.put("first_name", firstName);
            values.put("last_name", lastName);
            bundle.putBoolean("__autologin_requested__", true);
            bundle.putParcelable("form_data", values);
            if(mIsRegistering) {
                RequestManager.newRequest(new CustomerGoogleRegisterRequest()).setParameters(bundle)
                        .setCallback(mResponseCallback).execute();
            } else {
                RequestManager.newRequest(new CustomerGoogleLoginRequest()).setParameters(bundle)
                        .setCallback(mResponseCallback).execute();
            }
        }
    }

    /**
     * Downloads a given profile picture from Facebook.
     */
    private class DownloadFacebookImageTask extends AsyncTask<String, Void, Bitmap> {
        private final JSONObject mUser;
        private final String mUsername;

        public DownloadFacebookImageTask(JSONObject user, String username) {
            this.mUser = user;
            this.mUsername = username;
        }

        protected Bitmap doInBackground(String... urls) {
            // The picture URL taken from the Graph response by requestFacebookLogin.
            String urldisplay = urls[0];
            Bitmap image = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    image = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return image;
        }

        /**
         * Same hand-off as the Google task: save the picture if one was downloaded, then send the
         * Facebook request with the user and username captured when the task was created.
         */
        protected void onPostExecute(Bitmap result) {
            final ContentValues values = new ContentValues();

            File imageFile = null;
            if (result != null) {
                imageFile = saveFileFromBmpIntrnlStorage(result);
            }

            if (imageFile != null) {
                values.put("image", imageFile.getAbsolutePath());
            }
            execFacebookSocialLoginRequest(values, mUser, mUsername);
        }
    }

    /**
     * Writes a profile photo to a local file
     * @param bitmap - profile picture
     */
    private File saveFileFromBmpIntrnlStorage(Bitmap bitmap) {
        // Files always get a ".jpg" name built from the current time.
        String fileName = createUniqueFilename(true);
        return saveFile(getBaseActivity(), bitmap, fileName);
    }

    /**
     * Generates specific filename
     */
    private static String createUniqueFilename(boolean hasExtension) {
        // Names are "JPG_" followed by the time as yyyyMMdd_HHmmss and ".jpg". Locale.US keeps the
        // digits in ASCII, and two saves within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new StringBuilder().append("JPG_").append(timeStamp).append(hasExtension ? ".jpg" : "").toString();
    }

    private File saveFile(final Context context, final Bitmap bmp, final String fileName) {
        try {
            // Writes into the app's private files directory. An existing file with the same name
            // is replaced.
            final FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // JPEG at quality 50, which makes the uploaded picture smaller.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
        } catch (final FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } catch (final IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        }
        // The path is returned whether or not the write succeeded.
        return getBaseActivity().getFileStreamPath(fileName);
    }

    /**
     * Google log in success, but has not checked backend yet.
     * Start the download of the profile picture.
     */
    public void requestGoogleLogin(String username) {
        // Shows the loader and starts the picture download. The backend request is sent from the
        // task's onPostExecute.
        getBaseActivity().showLoading(true);
        DownloadGoogleImageTask downloadImageTask = new DownloadGoogleImageTask(username);
        downloadImageTask.execute();
    }

    // ############################## SHOW DIALOG ##################################
    private void showDialiogReqFacebookUsername(final String message, final String suggestedUsername) {
        // Skips the dialog when the UI is gone, the fragment is closing, or a dialog is already
        // visible.
        if (!isFragmentUIActive() || mIsClosing || (mDialog != null && mDialog.isVisible()))
            return;

        mDialog = DialogGenericFragment.newTermsInstance(message,
                getResources().getString(R.string.STRING_OK), message,
                R.layout.dialog_facebook_username,
                mUsernameClickListener,
                DialogGenericFragment.DialogType.DIALOG_FACEBOOK_USERNAME, suggestedUsername, this);
        mIsShowingPopup = true;
        // The dialog cannot be cancelled, so it closes only through one of its options or through
        // callTermsAndConditions.
        mDialog.setCancelable(false);
        mDialog.show(getFragmentManager(), null);
    }

    /**
     * If the parsing of the error message returned from server indicates that the user has
     * not registered yet with either Facebook or Google.
     * Allows the user to choose that username that goes in the system.
     */
    private boolean socialLoginErrorEvent(Bundle bundle, EventType eventType) {
        // Reads the "error" list from "responseerrormessage". A missing map or list leaves
        // messages null, which falls to the final branch.
        HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) bundle
                .getSerializable("responseerrormessage");

        List<String> messages = null;
        if (errorMessages != null) {
            messages = errorMessages.get("error");
        }

        Log.i(TAG, "code1fb ERROR");
        // Never-registered case: opens the dialog with the suggested name, marks the next request
        // as a register, and returns at once without tracking or logout.
        if (messages != null && (messages.contains("CUSTOMER_FACEBOOK_LOGIN_NOT_REGISTERED")
                || messages.contains("CUSTOMER_GOOGLE_LOGIN_NOT_REGISTERED"))) {
            String message = String.format(getResources().getString(R.string.STRING_LOGIN_NEVER_REGISTERED_FACEBOOK_USERNAME_TITLE),
                    getString(R.string.shopname));
            mUsernameSuggestion = bundle.getString("suggestedScreenName");
            showDialiogReqFacebookUsername(message, mUsernameSuggestion);
            mIsRegistering = true;
            return true;
        } else if (messages != null && (messages.contains("CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST")
                || messages.contains("CUSTOMER_GOOGLE_LOGIN_ALREADY_EXIST"))) {
            String message = getResources().getString(R.string.STRING_LOGIN_CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST);
            mUsernameSuggestion = bundle.getString("suggestedScreenName");
            showDialiogReqFacebookUsername(message, mUsernameSuggestion);
            mIsRegistering = true;
        } else {
            // Clears the signed in Google user
            ((MainFragmentActivity) getBaseActivity()).clearGoogleUser();
        }
        Bundle loginBundle = new Bundle();
        loginBundle.putString("category", "Login");
        loginBundle.putString("loginLocation", mLocation);

        Bundle registerBundle = new Bundle();
        Log.i("GoogleAnalyticsTracker", " eventType " + eventType);
        if (eventType == EventType.GOOGLE_LOGIN_EVENT) {
            loginBundle.putString("action", "LoginFailedGoogle");

            // A registration-failure event is sent only when the response bundle has a "username"
            // key.
            if (bundle.containsKey("username")) {
                registerBundle.putString("category", "Register");
                registerBundle.putString("action", "RegisterFailedGoogle");
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_FAILED, registerBundle);
            }
        } else {
            loginBundle.putString("action", "LoginFailedFB");
            if (bundle.containsKey("username")) {
                registerBundle.putString("category", "Register");
                registerBundle.putString("action", "RegisterFailedFB");
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_FAILED, registerBundle);
            }
        }
        FacebookUtils.facebookLogout();

        // Every social error that gets this far is tracked as a login failure with its origin.
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LOGIN_FAILED, loginBundle);
        return false;
    }

    /**
     * Activates the next step after user has successfully signed in and parsed backend data
     */
    private void nextScreenAfterLogin(final Bundle bundle) {
        // Does nothing once the UI is gone or the fragment is closing, so a late backend reply
        // cannot open a screen.
        if(!isFragmentUIActive() || mIsClosing) {
            return;
        }

        if (mNextFragmentType != null && getActivity() != null) {
            if (bundle != null && bundle.containsKey("deeplink")) {
                // For deep links, the login screens are removed from the back stack.
                getBaseActivity().removeAllEntriesWithTag(FragmentType.LOGIN.toString());
            }

            // Delisted customers can't go on to create a listing
            if ((mNextFragmentType == FragmentType.CREATE_PRODUCT_SHIPPING)
                    && (CustomApplication.CUSTOMER != null) && CustomApplication.CUSTOMER.isDelisted()) {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_LOGIN_CUSTOMER_CREATE_LISTING_DELISTED), true);
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack()
                        .setIsSingleInstance(true).show(getBaseActivity());
            } else if ((mNextFragmentType == FragmentType.HOME) && CustomApplication.CUSTOMER.isPendingFeedbacksRedirect()) {
                ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK).setParameters(bundle).addToBackstack().show(getBaseActivity());
            } else if (bundle != null && bundle.containsKey("builder")) {
                getBaseActivity();
                int title = -1;
                // The title comes from the "title" entry, or stays -1 when that entry is absent.
                if (bundle.containsKey("title")) {
                    title = bundle.getInt("title");
                }

                if (mNextFragmentType == FragmentType.CHECKOUT_STEP_ONE) {
                    // Checkout starts only when the customer has an address. Otherwise the
                    // add-address form opens, flagged as coming from checkout step one.
                    if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
                        ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE).setParameters(bundle).addToBackstack().setIsSingleInstance(true)
                                .show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING).withBackButtonEnabled(true));

                        // Loading GTM -- Begin Checkout Process, step 1
                        GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);
                    } else {
                        Bundle extras = new Bundle();
                        extras.putBoolean("from_checkout_step_one", true);
                        ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS).setParent(FragmentType.ADDRESSES)
                                .setParameters(extras).show(getBaseActivity());
                    }
                } else {
                    ScreenManager.newScreen(mNextFragmentType).setParameters(bundle)
                        .addToBackstack().show(getBaseActivity(), new BaseFragment.Builder().withBackButtonEnabled(true).withTitle(title));
                }
            } else {
                // HOME is opened as a single instance, while other destinations can be stacked.
                ScreenManager.newScreen(mNextFragmentType).setParameters(bundle).addToBackstack()
                        .setIsSingleInstance(mNextFragmentType == FragmentType.HOME).show(getBaseActivity());
            }
        }   else {
            // Reached when there is no destination type or no activity. It shows pending feedback
            // if any, otherwise it goes back.
            if(CustomApplication.CUSTOMER.isPendingFeedbacksRedirect()) {
                ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK).setParameters(bundle).addToBackstack().show(getBaseActivity());
            } else {
                getBaseActivity().onBackPressed();
            }
        }
    }
}
