/*
 * Runs the login screen: email and password sign-in, Facebook and Google sign-in, social
 * registration with a chosen username, and an optional HTML block shown in a web view. Every
 * server call goes through RequestManager with mResponseCallback, and results come back to
 * onSuccessEvent or onErrorEvent, which dispatch on the request's event type. Successful logins
 * end in nextScreenAfterLogin, which routes using the next step type and bundle held by
 * CustomApplication's registration step support. mIsRegistering chooses between register and login
 * requests, and a non-null mFacebookUser makes the social path use Facebook instead of Google.
 * When the UI is not active, navigation is deferred through mSuccessfullyLoggedIn and replayed in
 * onResume.
 */
package pt.rocket.view.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CartRefreshRequest;
import pt.rocket.framework.requests.CustomerFacebookLoginRequest;
import pt.rocket.framework.requests.CustomerFaceboookRegisterRequest;
import pt.rocket.framework.requests.CustomerGoogleLoginRequest;
import pt.rocket.framework.requests.CustomerGoogleRegisterRequest;
import pt.rocket.framework.requests.CustomerLoginRequest;
import pt.rocket.framework.requests.MainGetStaticBlockRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.EmailSuggestionsEditText;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.PromoSectionsTableHelper;
import pt.rocket.view.fragments.facebook.FacebookUtils;
import pt.rocket.view.interfaces.ITermsCallback;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.SimpleDatasetObject;
import pt.rocket.view.services.helpers.SMSValitionsHelper;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * The Login fragment used to authenticate the user.
 */
public class LoginFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener, GraphRequest.GraphJSONObjectCallback, FacebookCallback<LoginResult>, ITermsCallback {

	/**
	 * The Google photo URL has GOOGLE_LOW_IMAGE_SIZE replaced by this suffix in
	 * DownloadGoogleImageTask. For a URL ending in "?sz=50" the downloaded avatar URL ends in
	 * "?sz=400". A URL without the low suffix is left unchanged.
	 */
	private static final String GOOGLE_IMAGE_SIZE = "?sz=400";
	private static final String GOOGLE_LOW_IMAGE_SIZE = "?sz=50";

	/**
	 * Boolean key set on the Google request bundle only when the user supplied a non-empty
	 * username.
	 */
	private static final String GOOGLE_LOGIN_USERNAME = "username";

	/**
	 * Request code passed to startActivityForResult in signIn; onActivityResult parses a Google
	 * sign-in result only for this code.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * socialLoginSuccessEvent and socialLoginErrorEvent check for this key in the response bundle
	 * to decide whether to also track a registration event.
	 */
	private static final String SOCIAL_LOGIN_USERNAME = "username";
    /**
     * Fields asked for in the Graph "me" request. execFacebookSocialLoginRequest later reads id,
     * email, first_name, last_name and gender from the returned JSON.
     */
    private static final String FIELDS_FACEBOOK = "id,name,first_name,last_name,email,gender,birthday";

	/**
	 * Parameters for the picture Graph request in requestFacebookLogin. With redirect set to
	 * "false" the response is JSON, and the callback reads the image address from data.url.
	 */
	private static final String REDIRECT = "redirect";
	private static final String TYPE = "type";
	private static final String LARGE = "large";
	private static final String FALSE = "false";

	private static final String EMAIL = "email";

	private static final String FIRST_NAME_KEY = "first_name";
	private static final String LAST_NAME_KEY = "last_name";
	private static final String SERVICE_KEY = "service";

    /**
     * HTML of the static block; it is set from the GET_CMS_STATIC_PAGE response and rendered by
     * setWebviewContent.
     */
    private String mCMSContent;

    /**
     * Shared Google client. It comes from CustomApplication, or is built and stored there in
     * onCreateView.
     */
    private GoogleApiClient mGoogleApiClient;

	/**
	 * Result of the latest Google sign-in. When it is null, it is reloaded from
	 * CustomApplication's temporary account storage, so the social flow survives a trip through
	 * the terms screen.
	 */
	private GoogleSignInAccount mCurrentGoogleAccount;

    /**
	 * Facebook user returned by the graph request
	 */
	private JSONObject mFacebookUser;

	/**
	 * Next fragment type
	 */
	private FragmentType mNextFragmentType;

	/**
	 * Edit text for email
	 */
	private EmailSuggestionsEditText mEditEmail;

	/**
	 * Edit text for password
	 */
	private EditText mEditPassword;

	/**
	 * Google sign in button
	 */
	private View mSignInButton;

	/**
	 * Toggle Password from EditText that shows the plain password
	 */
	private View mTogglePassword;

	/**
	 * When true, the social paths download an avatar and send register requests instead of login
	 * requests. It is set when the username dialog is shown, and the Facebook path resets it after
	 * sending its register request.
	 */
	private boolean mIsRegistering = false;

	/**
	 * Facebook callback manager
	 */
	CallbackManager mCallbackManager;

	/**
	 * states if the facebook login threw an error
	 */
	private boolean mErrorLoginFB = false;

	/**
	 * Username offered in the dialog. It is also passed to the terms screen under the
	 * "pt.rocket.view.Customer" key.
	 */
	private String mUsernameSuggestion = "";

    /**
     * Stays null until onCreateView, so setWebviewContent and showSSO check it before use.
     */
    private WebView mCMSWebView = null;

	/**
	 * Current password visibility, flipped by the toggle view and mirrored in its selected state.
	 */
	private boolean mViewPassword = false;

	public LoginFragment() {
		super(R.string.STRING_NAV_LOGIN_LABEL, null, false);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.LOGIN;
	}

    /**
     * Asks the server for a fixed CMS block key. The HTML returns through mResponseCallback into
     * the GET_CMS_STATIC_PAGE case of onSuccessEvent.
     */
    private void getStaticContent () {
        Bundle bundle =  new Bundle();
        bundle.putString("cms_key", "mobile_app_login_splashscreen");
        RequestManager.newRequest(new MainGetStaticBlockRequest())
                .setParameters(bundle)
                .setCallback(mResponseCallback)
                .execute();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebviewContent () {
        // Rendering needs both the view and the content. A call made before either exists returns
        // silently and shows nothing.
        if ((mCMSWebView == null) || (mCMSContent == null)) {
            return;
        }
        WebSettings webSettings = mCMSWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        // The charset is put in the MIME type as well as the encoding argument so that non-ASCII
        // HTML is decoded as UTF-8.
        mCMSWebView.loadData(mCMSContent, "text/html;charset=utf-8", "utf-8");
    }

    /**
     * Fetches the block only for a visitor who is not logged in and whose country supports single
     * credentials. Otherwise the web view is hidden when it exists.
     */
    private void showSSO () {
        if (CustomApplication.INSTANCE.isLoggedIn() ||
                !CustomApplication.INSTANCE.getCountry().getSupportsSingleCredentials()) {
            if (mCMSWebView != null) {
                mCMSWebView.setVisibility(View.GONE);
            }
            return;
        }
        getStaticContent();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creates the callback manager before onCreateView registers the Facebook button with it.
		super.onCreate(savedInstanceState);
        Log.i(TAG, "code1social onCreate: ");
		mCallbackManager = CallbackManager.Factory.create();

		// Resize mode keeps the form fields visible above the soft keyboard.
		getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Start time that onResume sends as "begin_time" for timing tracking.
		mBeginRequestMillis = System.currentTimeMillis();

		Bundle bundle = getArguments();
		if (bundle != null) {

			if (bundle.containsKey("location")) {
				// mLocation is sent with the success and failure tracking events. mValidationCode
				// is passed to the SMS validation call after login.
				mLocation = bundle.getString("location");
			}

			mValidationCode = bundle.getString("validation_code");
		}

		// An existing customer token keeps the current session. Without one, any Facebook session
		// left over is logged out, so a social attempt starts from scratch.
		if (CustomApplication.INSTANCE.getCustomerUtils() != null && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {
			// Leave this empty to maintain the session
		} else if (FacebookUtils.isUserLoggedIn()) {
			FacebookUtils.facebookLogout();
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "ON CREATE VIEW");
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated first because every field and listener below looks up views in
		// it.
		View rootView = inflater.inflate(R.layout.login_fragment_layout, container, false);

		View facebookLoginContainer = rootView.findViewById(R.id.login_loginfacebook);
		View fSignBTN = rootView.findViewById(R.id.fsign_in_button);

        View googlePlusLoginContainer = rootView.findViewById(R.id.login_logingplus);
        View gSignBTN = rootView.findViewById(R.id.gsign_in_button);

        // Assigned before showSSO so that its hide branch can reach the view.
        mCMSWebView = (WebView)rootView.findViewById(R.id.cms_content);

        showSSO();

		View orTextView = rootView.findViewById(R.id.or_text_label);

		// The "or" label shows when at least one social provider is available. The Google branch
		// hides it only when Facebook is also unavailable, because the Facebook branch may already
		// have shown it.
		if (CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) {
			facebookLoginContainer.setVisibility(View.VISIBLE);
			orTextView.setVisibility(View.VISIBLE);
			facebookLoginContainer.setOnClickListener(mOnClickListener);
			fSignBTN.setOnClickListener(mOnClickListener);
		} else {
			orTextView.setVisibility(View.GONE);
			facebookLoginContainer.setVisibility(View.GONE);
		}

		if (CustomApplication.INSTANCE.getCountry().isGoogleAvailable()) {
			googlePlusLoginContainer.setVisibility(View.VISIBLE);
			orTextView.setVisibility(View.VISIBLE);
			gSignBTN.setOnClickListener(mOnClickListener);
		} else {
			if (!CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) {
				orTextView.setVisibility(View.GONE);
			}

			googlePlusLoginContainer.setVisibility(View.GONE);
		}

		// A click on the container background dismisses the keyboard through the click listener.
		rootView.findViewById(R.id.login_container).setOnClickListener(mOnClickListener);

		rootView.findViewById(R.id.login_loginbutton).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.login_forget_password).setOnClickListener(mOnClickListener);

		mTogglePassword = rootView.findViewById(R.id.login_toggle_password);
		mEditPassword = (EditText) rootView.findViewById(R.id.login_password);
		// For right-to-left locales the password text is right-aligned. On API 15 the typeface is
		// also reset to the default.
		if (CustomApplication.INSTANCE.isRTL()) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				mEditPassword.setTypeface(Typeface.DEFAULT);
			}
			mEditPassword.setGravity(Gravity.RIGHT);
		}

		mEditEmail = (EmailSuggestionsEditText) rootView.findViewById(R.id.login_username);

		// Restores the fields and the pending next step saved by onSaveInstanceState. The next
		// step bundle is stored under the "gender" key there and read back from the same key.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("LoginForm[email]")) {
				mEditEmail.setText(savedInstanceState.getString("LoginForm[email]"));
			}

			if (savedInstanceState.containsKey("LoginForm[password]")) {
				mEditPassword.setText(savedInstanceState.getString("LoginForm[password]"));
			}

			if (savedInstanceState.containsKey("next_fragment_type")) {
				CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(
						(FragmentType) savedInstanceState.getSerializable("next_fragment_type"));
				CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(
						savedInstanceState.getBundle("gender"));
			}
		}

        ((TextView) rootView.findViewById(R.id.signup)).setOnClickListener(mOnClickListener);

        // Needs mTogglePassword, mEditPassword and mEditEmail, so it must run after they are
        // looked up above.
        initializeListeners();

		// The visible Facebook container forwards clicks to this LoginButton. Registering it with
		// mCallbackManager routes its results to onSuccess, onCancel and onError once
		// onActivityResult forwards the activity result.
		if (CustomApplication.INSTANCE.getCountry().isFacebookAvailable()) {
			LoginButton facebookButton = (LoginButton) rootView.findViewById(R.id.authButton);
			FacebookUtils.setFacebookLogin(facebookButton, this);
			facebookButton.setOnClickListener(mOnClickListener);
			facebookButton.setTypeface(FontLoader.ROBOTO_REGULAR.getTypeface(getBaseActivity()));
			facebookButton.registerCallback(mCallbackManager, this);
		}

		// These options are used only when no shared client exists yet. They ask for profile,
		// email and an extra OAuth scope.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestProfile()
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
				.build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.

		// One google client is shared by the entire app.
		if(CustomApplication.INSTANCE.getGoogleApiClient() != null) {
			// The client that was built first is reused, including its auto-manage binding to the
			// activity that created it.
			mGoogleApiClient = CustomApplication.INSTANCE.getGoogleApiClient();
		} else {
			mGoogleApiClient = new GoogleApiClient.Builder(getBaseActivity().getApplicationContext())
					.enableAutoManage(getActivity(), this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
			CustomApplication.INSTANCE.setGoogleApiClient(mGoogleApiClient);
		}

		// Same view as gSignBTN; binding the listener again has no further effect.
		mSignInButton = rootView.findViewById(R.id.gsign_in_button);
		mSignInButton.setOnClickListener(mOnClickListener);
		return rootView;
	}

	/**
	 * Tracking label for where the login began. It defaults to empty when the arguments carry no
	 * "location".
	 */
	private String mLocation = "";
	/**
	 * Code handed to the SMS validation API when the next step is USER_VALIDATION; null when
	 * absent.
	 */
	private String mValidationCode = null;

	/**
	 * Binds the toggle, field clicks, text watchers and the Enter key. It also enables the back
	 * button when the arguments hold a "next_step".
	 */
	private void initializeListeners() {
		mTogglePassword.setOnClickListener(mOnClickListener);

		mEditPassword.addTextChangedListener(mPassTextWatcher);
		mEditPassword.setOnClickListener(mOnClickListener);
		mEditEmail.addTextChangedListener(mUserTextWatcher);
		mEditEmail.setOnClickListener(mOnClickListener);
		mEditPassword.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter starts a login only on non-up actions, so one key press sends a single
				// request. The listener still returns true for both key down and key up, which
				// consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() != KeyEvent.ACTION_UP) {
						performLogin();
					}
					result = true;
				}
				return result;
			}
		});
		Bundle bundle;
		bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("next_step")) {
				getBaseActivity().enableActionBarBackButton(true);
			}
		}
	}

	/**
	 * Drives email domain suggestions. A search runs only when the text has "@" and differs from
	 * the suggestion already selected, so picking a suggestion does not search again.
	 */
	private final TextWatcher mUserTextWatcher = new TextWatcher() {

		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

			SimpleDatasetObject selectedObject = mEditEmail.getEmailSelected();
			String text = mEditEmail.getText().toString();

			Log.i("SimpleDatasetText", " emailSuggestion.getValue() " + selectedObject.getValue());
			if (text.contains("@") && !text.isEmpty() && !selectedObject.getValue().equals(s.toString())) {
				android.util.Log.d(TAG, " EMAIL ----> SEARCH EXECUTED!!!!!");
				mEditEmail.executeSearch(text);
			}
		}

		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Clears the selected state that showEmptyError and showError use to mark a field as
			// invalid, as soon as the user starts typing.
			View view = getBaseActivity().getCurrentFocus();
			if (view != null) {
				view.setSelected(false);
			}
		}

		@Override
        public void afterTextChanged(Editable s) {
			// nothing to do after change
		}
	};

	/**
	 * For the password field only the error highlight is reset; the other callbacks do nothing.
	 */
	private final TextWatcher mPassTextWatcher = new TextWatcher() {

		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			View view = getBaseActivity().getCurrentFocus();
			if (view != null) {
				view.setSelected(false);
			}
		}

		@Override
        public void afterTextChanged(Editable s) {
			// nothing to do after change
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		getBaseActivity().hideFABMenuAnimation();
		Log.i(TAG, " FRAG ID " + this);

		// A login that finished while the UI was inactive left this flag set. The navigation is
		// posted to the handler so that it runs after onResume returns, and the flag is cleared
		// right away so it runs only once.
		if (mSuccessfullyLoggedIn) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();
					nextScreenAfterLogin(mNextFragmentType, bundle);
				}
			});
		}

		mSuccessfullyLoggedIn = false;

		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("next_step")) {
				getBaseActivity().enableActionBarBackButton(true);
			}
		}
		// The screen view and the time since onCreate are tracked on every resume.
		Bundle bundle = new Bundle();

		bundle.putString("screen_name", "Login");
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.LOGIN, bundle);

		bundle.putLong("begin_time", mBeginRequestMillis);
		TrackingManager.trackTiming(TrackingManager.TrackingScreen.LOGIN, bundle);

		// A back button is shown only when a next step other than HOME is pending.
		if (CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType() != null
				&& CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType() != FragmentType.HOME) {
			getBaseActivity().enableActionBarBackButton(true);
		} else {
			getBaseActivity().enableActionBarBackButton(false);
		}

		Log.i(TAG, "1 nextFrag " + mNextFragmentType);

		// These are the keys that callTermsAndConditions writes. The Facebook user is rebuilt from
		// its JSON, or else the Google account is read from temporary storage. The username dialog
		// is then shown again and registration mode is set.
		if (arguments != null && arguments.containsKey("pt.rocket.view.Customer")) {

			if (arguments.containsKey("facebook_info")) {
				try {
					mFacebookUser = new JSONObject(arguments.getString("facebook_info"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mCurrentGoogleAccount = CustomApplication.INSTANCE.getTempGoogleAccount();
			}

			mUsernameSuggestion = arguments.getString("pt.rocket.view.Customer");
			showDialiogReqFacebookUsername(String.format(getResources().getString(R.string.STRING_LOGIN_NEVER_REGISTERED_FACEBOOK_USERNAME_TITLE), getString(R.string.shopname)),
					mUsernameSuggestion);
			mIsRegistering = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A loading indicator left by the username dialog is hidden, and the popup flag is reset.
		if (mIsShowingPopup) {
			mIsShowingPopup = false;
			getBaseActivity().hideLoading();
		}

		// Unless a login succeeded, the Facebook session is logged out when the screen pauses.
		if (!mSuccessfullyLoggedIn) {
			FacebookUtils.facebookLogout();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results that arrive while the UI is inactive are dropped. This includes the Facebook and
		// Google callbacks.
		if (isFragmentUIActive()) {
			Log.e("onActivityResult", "requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

			super.onActivityResult(requestCode, resultCode, data);

			// Every result is forwarded so that the Facebook SDK can match its own request codes
			// and call onSuccess, onCancel or onError.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);

			if (requestCode == RC_SIGN_IN) {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

				mCurrentGoogleAccount = result.getSignInAccount();
				// The account is stored even when it is null. A login request with an empty
				// username follows only when sign-in returned an account.
				CustomApplication.INSTANCE.storeTempGoogleAccount(mCurrentGoogleAccount);
				if (mCurrentGoogleAccount != null) {
					requestGoogleLogin("");
				}
			}

		}
	}

	private void signIn() {
		// Opens the Google account picker; its result returns to onActivityResult with RC_SIGN_IN.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Setting mIsClosing blocks navigation in nextScreenAfterLogin and the username dialog
		// after state has been saved.
		mIsClosing = true;

		// Empty fields are not saved, so a restore leaves them blank.
		if (mEditEmail != null && !mEditEmail.getText().toString().isEmpty()) {
			outState.putString("LoginForm[email]", mEditEmail.getText().toString());
		}
		if (mEditPassword != null && !mEditPassword.getText().toString().isEmpty()) {
			outState.putString("LoginForm[password]", mEditPassword.getText().toString());
		}

		// The pending next step is saved so onCreateView can put it back into the registration
		// step support.
		outState.putSerializable("next_fragment_type",
				CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType());
		outState.putBundle("gender",
						   CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
        Log.i(TAG, "code1social onStop ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void performLogin() {
		// Nothing is sent unless both the format and the non-empty checks pass. The LOGIN_EVENT
		// result arrives in onSuccessEvent or onErrorEvent.
		if (validate()) {
			getBaseActivity().hideSoftKeyboard();
			getBaseActivity().showLoading(false);
			Bundle bundle = generateArgumentsBundle();
			RequestManager.newRequest(new CustomerLoginRequest())
					.setRequestPriority(0)
					.setParameters(bundle)
					.setCallback(mResponseCallback)
					.execute();
			getBaseActivity().hideSoftKeyboard();
		}
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
        public void onClick(View v) {
            Bundle bundle = getArguments();
            // The visible Facebook button triggers the hidden LoginButton. After an earlier
            // Facebook login returned no email, mErrorLoginFB is set and the click only shows the
            // error message.
            if (v.getId() == R.id.fsign_in_button) {
				if (getView() != null) {
					if (mErrorLoginFB) {
						getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_ERROR_MESSAGE_FB_NUMBER), getString(R.string.shopname)), true);
					} else {
						LoginButton lb = (LoginButton) getView().findViewById(R.id.authButton);
						lb.performClick();
					}
				}
			} else if (v.getId() == R.id.authButton) {
				// The real Facebook button shows loading and marks that an external component is
				// running while the SDK dialog is open.
				getBaseActivity().showLoading(true);
				CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
			} else if (v.getId() == R.id.login_toggle_password) {
				mViewPassword = !mViewPassword;

				mTogglePassword.setSelected(mViewPassword);
				if (mViewPassword) {
					// HideReturnsTransformationMethod shows the password in plain text;
					// PasswordTransformationMethod masks it again.
					mEditPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEditPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			} else if (v.getId() == R.id.login_loginbutton) {
				performLogin();
			} else if (v.getId() == R.id.login_forget_password) {
				loginForgetPassword(bundle);
			} else if (v.getId() == R.id.login_password) {
				// Tapping a field undoes the unfocusable, selected error state set by the
				// validators and puts back its normal hint.
				restoreInitialView(v);
				((EditText) v).setHint(R.string.STRING_LOGINREGISTER_PASSWORD_HINT);
			} else if (v.getId() == R.id.login_username) {
				restoreInitialView(v);
				((EditText) v).setHint(R.string.STRING_FORGOTPASSWORD_EMAIL);
			} else if (v.getId() == R.id.login_container) {
				// A tap outside the fields hides the keyboard.
				getBaseActivity().hideSoftKeyboard(v);
			} else if (v.getId() == R.id.signup) {
				signUpUser(bundle);
			} else if (v.getId() == R.id.gsign_in_button) {
				Log.i(TAG, "code1social clicked google login!");
				signIn();
			}
		}

		/**
		 * Sets the view state for proper initial behavior
		 *
		 * @param view view
		 */
		private void restoreInitialView(View view) {
			// Reverses what showEmptyError and showError do, and then focuses the view so the user
			// can type again.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setSelected(false);
			view.requestFocus();
		}

	};

	/**
	 * Sends the raw field values under "LoginForm[...]" keys inside a "form_data" ContentValues,
	 * plus an auto-login flag, to CustomerLoginRequest.
	 */
	private Bundle generateArgumentsBundle() {
		Bundle bundle = new Bundle();

		ContentValues values = new ContentValues();
		values.put("LoginForm[email]", mEditEmail.getText().toString());
		values.put("LoginForm[password]", mEditPassword.getText().toString());

		bundle.putBoolean("__autologin_requested__", true);
		bundle.putParcelable("form_data", values);
		return bundle;
	}

	/**
	 * Performs required field validations
	 *
	 * @return true if validations are passed correctly, false otherwise
	 */
	private boolean validate() {
		// Both validators run even when the first one fails, so every invalid field is marked. An
		// empty email fails the format check and also gets the missing-email error.
		boolean validFields = validateWithSpecificError();
		if (!validateFields()) {
			validFields = false;
		}

		return validFields;
	}

	/**
	 * Simple check for EMPTY fields
	 *
	 * @return true if email and password fields are filled, false
	 *         otherwise
	 */
	private boolean validateFields() {
		boolean result = true;

		// Fields and messages are paired by index, so the two arrays must stay the same length and
		// order.
		EditText[] fields = { mEditEmail, mEditPassword };
		int[] emptyMessages = { R.string.STRING_REGISTRATION_EMAIL_MISSING, R.string.STRING_REGISTRATION_PASSWORD_MISSING };

		for (int i = 0; i < fields.length; i++) {
			if (!validateFieldString(fields[i], emptyMessages[i])) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Validates editField
	 *
	 * @param field
	 *            field to be validated
	 * @param emptyMessage
	 *            error message when empty
	 * @return true if field is valid, false otherwise
	 */
	private boolean validateFieldString(EditText field, int emptyMessage) {
		boolean isValid = true;
		// empty field
		String stringToValidate = field.getText().toString();
		// Only an empty string counts as missing. A value of spaces passes this check.
		if (stringToValidate.isEmpty()) {
			isValid = false;
			showEmptyError(field, emptyMessage);
		}
		return isValid;
	}

	/**
	 * Validates the email format and shows a specific error message
	 *
	 * @return true if the email is valid, false otherwise
	 */
	private boolean validateWithSpecificError() {
		boolean validFields = true;

		// Only the email format is checked here. The message is shown as one information message
		// rather than on the field.
		String errorMessage = "";

		// invalid email format
		if (!validateEmail()) {
			validFields = false;
			errorMessage += getString(R.string.STRING_REGISTRATION_INVALID_EMAIL);
			showError(mEditEmail);
		}

		if (!validFields) {
			getBaseActivity().displayInformationMessage(errorMessage, true);
		}
		return validFields;

	}

	/**
	 * Validates e-mail format
	 *
	 * @return true if matches, false otherwise
	 */
	private boolean validateEmail() {
		// The format rule itself is in TextUtils.validateEmailField.
		return TextUtils.validateEmailField(mEditEmail);
	}

	/**
	 * Shows field validation error
	 *
	 * @param field
	 *            invalid field
	 * @param resourceId
	 *            message resource identifier
	 */
	private void showEmptyError(View field, int resourceId) {
		// Marks the field selected and unfocusable and sets the error text. The click handler
		// makes it focusable again.
		field.setSelected(true);
		field.setFocusable(false);
		((EditText) field).setError(getText(resourceId));
	}

	/**
	 * The field's hint text is used as the error message.
	 */
	private static void showError(View field) {
		field.setSelected(true);
		field.setFocusable(false);

		((EditText) field).setError(((EditText) field).getHint());
	}

	/**
	 * Tracks a successful login.
	 */
	private void trackLoginSuccess() {
		// Reads the logged-in customer from CustomApplication.CUSTOMER, so it must run after login
		// has filled it. getGender().name() needs a non-null gender.
		Bundle bundle = new Bundle();

		bundle.putString("category", "Login");
		bundle.putString("action", "LoginSuccess");
		bundle.putString("label", CustomApplication.CUSTOMER.getIdAsString());

		bundle.putString("user_id", CustomApplication.CUSTOMER.getIdAsString());
		bundle.putString("screen_name", CustomApplication.CUSTOMER.getScreenName());
		bundle.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
		bundle.putString("gender", CustomApplication.CUSTOMER.getGender().name());
		bundle.putString("loginLocation", mLocation);

		TrackingManager.trackEvent(TrackingManager.TrackingEvent.LOGIN_SUCCESSFULLY, bundle);
	}

	/**
	 * Handle success if there are no errors from bundle.
	 * Success event for login, events afterwards depend if the next fragment is defined.
	 *
	 * @param bundle
	 */
	private void loginSuccessEvent(Bundle bundle) {
		// The logged-in flag is set before tracking and the drawer update, which read the new
		// customer state.
		CustomApplication.INSTANCE.setLoggedIn(true);

		trackLoginSuccess();

		// The next step type and bundle come from the shared registration step support set by
		// whichever screen sent the user here.
		mNextFragmentType = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType();
		Bundle nextStepBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();

		Log.d(TAG, "loginCompletedEvent : success -> " + mNextFragmentType);

		getBaseActivity().updateNavigationDrawerInfo();

		// Server messages sit under "validate" in the response bundle, as a map whose "validate"
		// list is shown.
		HashMap<String, List<String>> msgs = ((HashMap<String, List<String>>) bundle
				.getSerializable("validate"));

		StringBuilder messageResult = new StringBuilder();

		Log.i(TAG, "code1message : " + msgs);

		// The "needsSeparator" flag prevents a leading separator. Only the "validate" list is shown. An
		// empty result falls back to the welcome message.
		if (msgs != null && !msgs.isEmpty() && msgs.get("validate") != null) {
			boolean needsSeparator = false;
			// For a list of "A" and "B" the result is "A, B"; an empty list falls through to the
			// welcome text.
			List<String> messagesValidations = msgs.get("validate");
			for (String message : messagesValidations) {
				if (needsSeparator) {
					messageResult.append(", ");
				}
				needsSeparator = true;
				messageResult.append(message);
			}
		}

		if (messageResult.length() != 0) {
			getBaseActivity().displayInformationMessage(messageResult.toString(), false);
		} else {
			getBaseActivity().displayInformationMessage(
					String.format(getString(R.string.STRING_WELCOME_KAYMU), getString(R.string.shopname)), false);
		}

		// For a USER_VALIDATION next step, an unvalidated customer starts SMS validation with
		// mValidationCode. The type is then cleared, so nextScreenAfterLogin takes its
		// no-next-step branch.
		if (FragmentType.USER_VALIDATION == mNextFragmentType) {
			if (!CustomApplication.CUSTOMER.getIsValidated()) {
				SMSValitionsHelper.INSTANCE().cancel();
				SMSValitionsHelper.INSTANCE().initialize(getBaseActivity());
				SMSValitionsHelper.INSTANCE().callUserValidationAPI(mValidationCode, true);
			}
			mNextFragmentType = null;
		}

		// Fragment arguments are merged into the shared next step bundle, so keys such as
		// "deeplink" or "builder" reach the routing below.
		if (nextStepBundle != null && getArguments() != null) {
			nextStepBundle.putAll(getArguments());
		}

		PromoSectionsTableHelper.clear();

		// Checkout first refreshes the cart. The REFRESH_CART success case then calls
		// nextScreenAfterLogin with the same mNextFragmentType.
		if (mNextFragmentType == FragmentType.CHECKOUT_STEP_ONE) {
			cartCheck();
			return;
		}

		nextScreenAfterLogin(mNextFragmentType, nextStepBundle);
	}

	/**
	 * Handle success if there are no errors from filling the social login/registration form
	 *
	 * @param bundle
	 */
	private void socialLoginSuccessEvent(Bundle bundle, EventType eventType) {
		// Tracks a social login, and a registration when the response holds the username key,
		// under the provider given by eventType; any type other than Google is treated as
		// Facebook.
		Bundle bundleTracker = new Bundle();
		bundleTracker.putString("category", "Login");
		bundleTracker.putString("label", CustomApplication.CUSTOMER.getIdAsString());
		bundleTracker.putString("user_id", CustomApplication.CUSTOMER.getIdAsString());
		bundleTracker.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
		bundleTracker.putString("gender", CustomApplication.CUSTOMER.getGender().name());

		Bundle bundleRegistration = new Bundle();
		if (eventType == EventType.GOOGLE_LOGIN_EVENT) {
			bundleTracker.putString("action", "LoginSuccessGoogle");

			Log.i("GoogleAnalyticsTracker", " bundle.containsKey(SOCIAL_LOGIN_USERNAME) " + bundle.containsKey(SOCIAL_LOGIN_USERNAME));

			if (bundle.containsKey(SOCIAL_LOGIN_USERNAME)) {
				bundleRegistration.putString("category", "Register");
				bundleRegistration.putString("label", CustomApplication.CUSTOMER.getIdAsString());
				bundleRegistration.putString("action", "RegisterSuccessGoogle");
				bundleRegistration.putString("label", CustomApplication.CUSTOMER.getIdAsString());
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY, bundleRegistration);
			}

			TrackingManager.trackEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_LOGIN_SUCCESSFULLY, bundleTracker);
		} else {
			bundleTracker.putString("action", "LoginSuccessFB");

			if (bundle.containsKey(SOCIAL_LOGIN_USERNAME)) {
				bundleRegistration.putString("category", "Register");
				bundleRegistration.putString("label", CustomApplication.CUSTOMER.getIdAsString());
				bundleRegistration.putString("action", "RegisterSuccessFB");
				bundleRegistration.putString("label", CustomApplication.CUSTOMER.getIdAsString());
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_SUCCESSFULLY, bundleRegistration);
			}

			TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_LOGIN_SUCCESSFULLY, bundleTracker);
		}

		// Get next step if present
		mNextFragmentType = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType();
		// Unlike loginSuccessEvent, this merges the fragment arguments before the messages are
		// built; the result is the same.
		Bundle nextStepBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();

		if (getArguments() != null && nextStepBundle != null) {
			nextStepBundle.putAll(getArguments());
		}

		CustomApplication.INSTANCE.setLoggedIn(true);

		Log.d(TAG, "loginCompletedEvent : success");

		HashMap<String, List<String>> msgs = ((HashMap<String, List<String>>) bundle
				.getSerializable("validate"));

		StringBuilder messageResult = new StringBuilder();
		if (msgs != null && !msgs.isEmpty() && msgs.get("validate") != null) {
			boolean needsSeparator = false;
			List<String> messagesValidations = msgs.get("validate");
			for (String message : messagesValidations) {
				if (needsSeparator) {
					messageResult.append(", ");
				}
				needsSeparator = true;
				messageResult.append(message);
			}
		}

		// The "already exists" codes must be the only message to match exactly. Combined with
		// other messages, they are shown raw in the next branch.
		if ("CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST".equals(messageResult.toString())
				|| "CUSTOMER_GOOGLE_LOGIN_ALREADY_EXIST".equals(messageResult.toString())) {
			String msg = String.format(getString(R.string.STRING_FB_ACCOUNT_EXISTS), CustomApplication.CUSTOMER.getScreenName());
			getBaseActivity().displayInformationMessage(msg, false);
		} else if (messageResult.length() != 0) {
			getBaseActivity().displayInformationMessage(messageResult.toString(), false);
		} else {
			getBaseActivity().displayInformationMessage(
					String.format(getString(R.string.STRING_WELCOME_KAYMU), getString(R.string.shopname)), false);
		}

		// Same SMS validation step and clearing of the next type as in loginSuccessEvent.
		if (FragmentType.USER_VALIDATION == mNextFragmentType) {
			if (!CustomApplication.CUSTOMER.getIsValidated()) {
				SMSValitionsHelper.INSTANCE().cancel();
				SMSValitionsHelper.INSTANCE().initialize(getBaseActivity());
				SMSValitionsHelper.INSTANCE().callUserValidationAPI(mValidationCode, true);
			}
			mNextFragmentType = null;
		}

		getBaseActivity().updateNavigationDrawerInfo();
		// Loading is hidden here before routing.
		getBaseActivity().hideLoading();
		nextScreenAfterLogin(mNextFragmentType, nextStepBundle);
	}

	/**
	 * Set by nextScreenAfterLogin when it cannot navigate. onResume replays the navigation and
	 * clears it, and onPause skips the Facebook logout while it is set.
	 */
	private boolean mSuccessfullyLoggedIn = false;

	private void nextScreenAfterLogin(FragmentType nextFragType, Bundle nextStepBundle) {
		// With the UI inactive or state already saved, fragment transactions are not run. The flag
		// is set so that onResume routes later.
		if (isFragmentUIActive() && !mIsClosing) {

			if (nextFragType != null && getActivity() != null) {

				// Coming from a deep link, earlier login entries are removed from the back stack
				// so back does not return to login.
				if (nextStepBundle != null && nextStepBundle.containsKey("deeplink")) {
					// clear login entries from the stack
					getBaseActivity().removeAllEntriesWithTag(FragmentType.LOGIN.toString());
				}
                // Checks are ordered: a delisted customer going to product creation gets a message
                // and HOME; HOME with pending feedback goes to ratings; a "builder" bundle gets a
                // titled screen; anything else opens plainly.
                if(nextFragType == FragmentType.CREATE_PRODUCT_SHIPPING
                        && CustomApplication.CUSTOMER != null
                        && CustomApplication.CUSTOMER.isDelisted()){
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_LOGIN_CUSTOMER_CREATE_LISTING_DELISTED), true);
                    ScreenManager.newScreen(FragmentType.HOME)
                            .addToBackstack()
                            .setIsSingleInstance(true)
                            .show(getBaseActivity());
                } else if (nextFragType == FragmentType.HOME && CustomApplication.CUSTOMER.isPendingFeedbacksRedirect()) {
					ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK)
							.setParameters(nextStepBundle)
							.addToBackstack()
							.show(getBaseActivity());
				} else if (nextStepBundle != null && nextStepBundle.containsKey("builder")) {

					// -1 is passed as the title when the bundle has no "title".
					int pageTitle = -1;
					if (nextStepBundle.containsKey("title")) {
						pageTitle = nextStepBundle.getInt("title");
					}

					// Tests the field rather than the parameter. Every caller shown passes
					// mNextFragmentType, so the two are equal.
					if (mNextFragmentType == FragmentType.CHECKOUT_STEP_ONE) {
						// A customer with saved addresses goes straight to checkout step one and
						// its GTM step. Otherwise the add-address screen opens with
						// "from_checkout_step_one" so it can continue checkout afterwards.
						if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
							ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE)
									.setParameters(nextStepBundle)
									.addToBackstack()
									.setIsSingleInstance(true)
									.show(getBaseActivity(),
											new BaseFragment.Builder()
													.withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING)
													.withBackButtonEnabled(true));
							GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);
						} else {
							Bundle bundle = new Bundle();
							bundle.putBoolean("from_checkout_step_one", true);
							ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
									.setParent(FragmentType.ADDRESSES)
									.setParameters(bundle)
									.show(getBaseActivity());
						}
					} else {
						ScreenManager.newScreen(nextFragType)
								.setParameters(nextStepBundle)
								.addToBackstack()
								.show(getBaseActivity(), new BaseFragment.Builder()
										.withBackButtonEnabled(true)
										.withTitle(pageTitle));
					}
				} else {
					// Only HOME is opened as a single instance, which avoids stacking several home
					// screens.
					ScreenManager.newScreen(nextFragType)
							.setParameters(nextStepBundle)
							.addToBackstack()
							.setIsSingleInstance(nextFragType == FragmentType.HOME)
							.show(getBaseActivity());
				}
			} else if (CustomApplication.CUSTOMER.isPendingFeedbacksRedirect()) {
				ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK)
						.setParameters(nextStepBundle)
						.addToBackstack()
						.show(getBaseActivity());
			} else {
				getBaseActivity().onBackPressed();
			}
		} else {
			mSuccessfullyLoggedIn = true;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Clearing the registration step support stops a later login from going to a next step the
		// user left.
		CustomApplication.INSTANCE.setRegistrationStepSupport(null);
		return super.onBackPressed();
	}

	/**
	 * Handles a social login error.
	 *
	 * @return true if the username dialog for a new registration was shown, false otherwise
	 */
	private boolean socialLoginErrorEvent(Bundle bundle, EventType eventType) {
		// Error codes come under "error" in the map stored as "responseerrormessage".
		Map<String, ArrayList<String>> errorsMessages = (Map<String, ArrayList<String>>) bundle
				.getSerializable("responseerrormessage");
		if (errorsMessages != null) {
			ArrayList<String> errorList = errorsMessages.get("error");
			Log.i(TAG, "code1fb ERROR");
			// An account that is not registered gets the username dialog and registration mode.
			// Returning true makes onErrorEvent skip tracking and general error handling, so the
			// dialog replaces the error message.
			if (errorList != null && (errorList.contains("CUSTOMER_FACEBOOK_LOGIN_NOT_REGISTERED")
					|| errorList.contains("CUSTOMER_GOOGLE_LOGIN_NOT_REGISTERED"))) {

				String msg = String.format(getResources().getString(R.string.STRING_LOGIN_NEVER_REGISTERED_FACEBOOK_USERNAME_TITLE), getString(R.string.shopname));

				mUsernameSuggestion = bundle.getString("suggestedScreenName");
				showDialiogReqFacebookUsername(msg, mUsernameSuggestion);
				mIsRegistering = true;
				return true;
			} else if (errorList != null && (errorList.contains("CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST")
					|| errorList.contains("CUSTOMER_GOOGLE_LOGIN_ALREADY_EXIST"))) {
				// An existing account also opens the dialog and sets registration mode, but this
				// branch falls through to the failure tracking and the Facebook logout below.
				String msg = getResources().getString(R.string.STRING_LOGIN_CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST);

				mUsernameSuggestion = bundle.getString("suggestedScreenName");
				showDialiogReqFacebookUsername(msg, mUsernameSuggestion);
				mIsRegistering = true;
			} else {
				((MainFragmentActivity) getBaseActivity()).clearGoogleUser();
			}
		} else {
			((MainFragmentActivity) getBaseActivity()).clearGoogleUser();
		}

		// Failure tracking chooses the Google or Facebook action labels by eventType, and a
		// registration failure is tracked when the bundle holds the username key.
		Bundle bundleTracker = new Bundle();
		bundleTracker.putString("category", "Login");
		bundleTracker.putString("loginLocation", mLocation);

		Bundle bundleRegistration = new Bundle();
		Log.i("GoogleAnalyticsTracker", " eventType " + eventType);
		if (eventType == EventType.GOOGLE_LOGIN_EVENT) {
			bundleTracker.putString("action", "LoginFailedGoogle");
			if (bundle.containsKey(SOCIAL_LOGIN_USERNAME)) {
				bundleRegistration.putString("category", "Register");
				bundleRegistration.putString("action", "RegisterFailedGoogle");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_FAILED, bundleRegistration);
			}
		} else {
			bundleTracker.putString("action", "LoginFailedFB");

			if (bundle.containsKey(SOCIAL_LOGIN_USERNAME)) {
				bundleRegistration.putString("category", "Register");
				bundleRegistration.putString("action", "RegisterFailedFB");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_FAILED, bundleRegistration);
			}
		}

		// The Facebook session is logged out on every path that reaches here, and the method
		// returns false.
		FacebookUtils.facebookLogout();
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.LOGIN_FAILED, bundleTracker);
		return false;
	}

	/**
	 * Shows the error of a failed request according to its error code.
	 */
	private void handleErrorMessage(Bundle bundle, ErrorCode errorCode) {
		// A plain request error shows the server message and selects the email text for editing.
		// Server maintenance shows the generic error view before handling. Every other code goes
		// to the activity's handler.
		if (!errorCode.isNetworkError() && ErrorCode.REQUEST_ERROR == errorCode) {
			getBaseActivity().hideGenericErrorView();
			String message = getResultError(bundle);
			getBaseActivity().displayInformationMessage(message, true);
			mEditEmail.setSelected(true);
			mEditEmail.selectAll();

			mEditPassword.setSelected(true);
			mEditEmail.requestFocus();
		} else if (errorCode.isNetworkError() && errorCode == ErrorCode.SERVER_IN_MAINTENANCE) {
			getBaseActivity().showGenericErrorView();
			getBaseActivity().handleErrorResponse(bundle);
		} else {
			getBaseActivity().handleErrorResponse(bundle);
		}
		// Loading is hidden on every branch.
		getBaseActivity().hideLoading();
	}

	/**
	 * Return the server error message.
	 */
	public String getResultError(Bundle bundle) {
		// Uses the same "validate" list layout as the success messages, but read from
		// "responseerrormessage". A list of "A" and "B" gives "A, B".
		HashMap<String, List<String>> msgs = ((HashMap<String, List<String>>) bundle
				.getSerializable("responseerrormessage"));

		StringBuilder messageResult = new StringBuilder();
		// show Validation error messages
		if (msgs != null && !msgs.isEmpty() && msgs.get("validate") != null) {
			boolean needsSeparator = false;
			List<String> messagesValidations = msgs.get("validate");
			for (String message : messagesValidations) {
				if (needsSeparator) {
					messageResult.append(", ");
				}
				needsSeparator = true;
				messageResult.append(message);
			}
		}

		String result = messageResult.toString();
		// An empty or missing list falls back to the generic login error string.
		if (result.isEmpty()) {
			result = getString(R.string.STRING_LOGINREGISTER_LOGIN_ERROR);
		}

		return result;
	}

	/**
	 * Refreshes the cart entries before going to checkout.
	 */
	public void cartCheck() {
		// Each cart entry's simple SKU goes under the key built from
		// CartRefreshRequest.PRODUCT_INDEX with its position, starting at 0. An empty cart sends
		// an empty form.
		Bundle bundle = new Bundle();
		ContentValues values = new ContentValues();
		ArrayList<ProductCartObject> itemList = CartTableHelper.getCartEntries();
		int i = 0;
		for (ProductCartObject item : itemList) {
			values.put(String.format(CartRefreshRequest.PRODUCT_INDEX, i), item.getSimpleSku());
			i++;
		}
		bundle.putParcelable("form_data", values);

		RequestManager.newRequest(new CartRefreshRequest())
				.setParameters(bundle)
				.setCallback(mResponseCallback)
				.execute();
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		Bundle bundle;
		switch (request.getEventType()) {
			case GOOGLE_REGISTER_EVENT:
			case GOOGLE_LOGIN_EVENT:
			case FACEBOOK_REGISTER_EVENT:
			case FACEBOOK_LOGIN_EVENT:
				// Every social success, login or registration, marks the customer as new and
				// resets the first-listing state before the shared success handling.
				CustomApplication.INSTANCE.setNewCustomer(true);
				CustomApplication.INSTANCE.setFirstListingCreatedState(false);
				socialLoginSuccessEvent(request.getResponseBundle(), request.getEventType());
				break;
			case LOGIN_EVENT:
				loginSuccessEvent(request.getResponseBundle());
				break;
			case REFRESH_CART:
				CartTableHelper.updateCartItem(((CartRefreshRequest) request)
						.getResponse());

				// Navigation after the cart refresh uses the same argument-merged next step bundle
				// as the login handlers.
				bundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();
				if (bundle != null && getArguments() != null) {
					bundle.putAll(getArguments());
				}

				nextScreenAfterLogin(mNextFragmentType, bundle);
				break;
            case GET_CMS_STATIC_PAGE:
                // Only the first element is rendered. An empty response hides the web view.
                ArrayList<String> cmsData = ((MainGetStaticBlockRequest)request).getResponse();
                mCMSContent = null;
                if (!cmsData.isEmpty()) {
                    mCMSContent = cmsData.get(0);
                    setWebviewContent();
                } else {
                    mCMSWebView.setVisibility(View.GONE);
                }

                break;
            default:
				break;

		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// Returns true in every case, so the base class does no further error handling.
		Bundle bundle = request.getResponseBundle();
		switch (request.getEventType()) {
			case GOOGLE_REGISTER_EVENT:
			case FACEBOOK_REGISTER_EVENT:
			case FACEBOOK_LOGIN_EVENT:
			case GOOGLE_LOGIN_EVENT:
				// When the username dialog was shown, the method returns before
				// handleErrorMessage, so loading stays visible and no error message replaces the
				// dialog.
				if(socialLoginErrorEvent(bundle, request.getEventType())) {
					return true;
				} else {
					FacebookUtils.facebookLogout();
				}
				break;
			default:
				// Non-social failures are tracked with the server message, or the generic error
				// text, as both label and reason.
				Bundle bundleTracker = new Bundle();

				bundleTracker.putString("category", "Login");
				bundleTracker.putString("action", "LoginFailed");
				bundleTracker.putString("label", getResultError(bundle));

				bundleTracker.putString("reason", getResultError(bundle));

				TrackingManager.trackEvent(TrackingManager.TrackingEvent.LOGIN_FAILED, bundleTracker);
				break;
		}

		ErrorCode errorCode = request.getErrorCode();
		handleErrorMessage(bundle, errorCode);
		return true;
	}

	//FACEBOOK

	private void showDialiogReqFacebookUsername(String title, String usernameSuggestion) {
		// Shown only while the UI is active and state is not saved, and only when no dialog is
		// visible, so repeated errors do not stack dialogs.
		if (isFragmentUIActive() && !this.mIsClosing && ((mDialog != null && !mDialog.isVisible()) || mDialog == null)) {
			mDialog = DialogGenericFragment.newTermsInstance(title, getResources().getString(R.string.STRING_OK), title,
					R.layout.dialog_facebook_username, mUsernameClickListener,
					DialogGenericFragment.DialogType.DIALOG_FACEBOOK_USERNAME, usernameSuggestion, this);
			mIsShowingPopup = true;
			// Not cancelable, so the user must confirm or cancel through mUsernameClickListener.
			mDialog.setCancelable(false);
			mDialog.show(getFragmentManager(), null);
		}
	}

	/**
	 * Set while the username dialog is open. onPause uses it to hide loading and reset it.
	 */
	private boolean mIsShowingPopup = false;

	/**
	 * Listener for the username dialog buttons
	 */
	private final DialogGenericFragment.GenericDialogListener mUsernameClickListener = new DialogGenericFragment.GenericDialogListener() {

		@Override
		public void onDialogItemSelected(DialogGenericFragment.DialogType dialogType, Object object, int which) {
			// Button 0 sends the social request with the username from the dialog. Button 1 clears
			// Google credentials, logs out of Facebook and hides loading.
			mIsShowingPopup = false;
			if (which == 0) {
				executeAPISocialLogin((String) object);
			} else if (which == 1) {
				CustomApplication.INSTANCE.clearGoogleCredentials();
				FacebookUtils.facebookLogout();
				getBaseActivity().hideLoading();
			}
		}
	};

	public void executeAPISocialLogin(String usernameSuggestion) {
		// The account may be null after the terms screen, so it is reloaded from temporary storage
		// first.
		if (mCurrentGoogleAccount == null) {
			mCurrentGoogleAccount = CustomApplication.INSTANCE.getTempGoogleAccount();
		}
		// A Facebook user, when present, takes priority over a Google account.
		if (mFacebookUser != null) {
			requestFacebookLogin(mFacebookUser, usernameSuggestion);
		} else {
			requestGoogleLogin(usernameSuggestion);
		}
	}

	private void requestFacebookLogin(final JSONObject user, final String usernameSuggestion) {
		getBaseActivity().showLoading(true);
		// Registration first downloads the profile picture and sends the request after it; login
		// sends at once with empty params.
		if (mIsRegistering) {
			final String graphPath = "/" + user.optString("id") + "/picture";

			GraphRequest request = GraphRequest.newGraphPathRequest(
					AccessToken.getCurrentAccessToken(),
					graphPath,
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							JSONObject jsonObject = response.getJSONObject();
							try {
								// The avatar URL is read from data.url. When it is missing, the
								// exception is logged and no login request follows.
								String urlPic = jsonObject.getJSONObject("data").getString("url");
								Log.i("FACEBOOK_RESULTS", " image url " + urlPic);
								new DownloadFacebookImageTask(user, usernameSuggestion).execute(urlPic);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString(REDIRECT, FALSE);
			parameters.putString(TYPE, LARGE);
			request.setParameters(parameters);
			request.executeAsync();
		} else {
			execFacebookSocialLoginRequest(new ContentValues(), user, usernameSuggestion);
		}
	}

	/**
	 * Same split as the Facebook path: registration downloads the avatar first, login does not.
	 */
	public void requestGoogleLogin(final String usernameSuggestion) {
		getBaseActivity().showLoading(true);
		if (mIsRegistering) {
			new DownloadGoogleImageTask(usernameSuggestion).execute();
		} else {
			executeGoogleSocialLoginRequest(new ContentValues(), usernameSuggestion);
		}
	}

	/**
	 * Support sign up page when a user clicks the sign up button.
	 * Also checks if a next fragment is defined
	 */
	private void signUpUser(Bundle bundle) {
		// The argument bundle is passed on unchanged to the registration screen.
		if (bundle != null && bundle.containsKey("next_step")) {
			Bundle nextStepBundle = new Bundle();
			nextStepBundle.putInt("next_step", bundle.getInt("next_step"));
			nextStepBundle.putBundle("next_step_args",
					bundle.getBundle("next_step_args"));
		}
		ScreenManager.newScreen(FragmentType.REGISTRATION)
				.setParameters(bundle)
				.show(getBaseActivity());
	}

	/**
	 * Tracks the forgot password click and opens the forgot password screen.
	 *
	 * @param bundle
	 */
	private void loginForgetPassword(Bundle bundle) {
		Bundle bundleTracker = new Bundle();
		bundleTracker.putString("category", "Login");
		bundleTracker.putString("action", "ForgotPassword_click");
		bundleTracker.putString("label", "Standard");
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_CLICK, bundleTracker);

		// The next step and its arguments are copied from the arguments. The typed email is always
		// added as "attempted_email" for the forgot password screen.
		Bundle forgotPasswordBundle = null;
		if (bundle != null && bundle.containsKey("next_step")) {
			forgotPasswordBundle = new Bundle();
			forgotPasswordBundle.putInt("next_step", bundle.getInt("next_step"));
			forgotPasswordBundle.putBundle("next_step_args",
					bundle.getBundle("next_step_args"));
		}
		if (forgotPasswordBundle == null) {
			forgotPasswordBundle = new Bundle();
		}
		forgotPasswordBundle.putString("attempted_email", mEditEmail.getText().toString());

		ScreenManager.newScreen(FragmentType.FORGOT_PASSWORD)
				.setParameters(forgotPasswordBundle)
				.show(getBaseActivity());
	}

	/**
	 * Runs the download off the main thread. It ignores its arguments and reads the photo URL from
	 * mCurrentGoogleAccount.
	 */
	private class DownloadGoogleImageTask extends AsyncTask<String, Void, Bitmap> {
		private final String mUsername;

		public DownloadGoogleImageTask(String usernameSuggestion) {
			mUsername = usernameSuggestion;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String photoUrl = "";
			Bitmap avatarBitmap = null;
			if (mCurrentGoogleAccount.getPhotoUrl() != null) {
				photoUrl = mCurrentGoogleAccount.getPhotoUrl().toString();
			}
			// With no photo URL, or on any download or decode failure, null is returned and the
			// request is sent without an image.
			if (!photoUrl.isEmpty()) {
				photoUrl = photoUrl.replace(GOOGLE_LOW_IMAGE_SIZE, GOOGLE_IMAGE_SIZE);
				Log.i("GOOGLE_IMAGE", " urldisplay " + photoUrl);
				try {
					InputStream in = new URL(photoUrl).openStream();
					try {
						avatarBitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
			}
			return avatarBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Runs on the main thread. The "image" path is added only when a bitmap was saved, and
			// the request is sent either way.
			File saveFile = null;
			ContentValues params = new ContentValues();
			if (result != null) {
				saveFile = saveFileFromBmpIntrnlStorage(result);
			}
			if (saveFile != null) {
				params.put("image", saveFile.getAbsolutePath());
			}
			executeGoogleSocialLoginRequest(params, mUsername);
		}
	}

	private class DownloadFacebookImageTask extends AsyncTask<String, Void, Bitmap> {
		private final JSONObject mUser;
		private final String mUsername;

		public DownloadFacebookImageTask(JSONObject user, String usernameSuggestion) {
			mUser = user;
			mUsername = usernameSuggestion;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// The URL comes from the Graph picture response. A failure gives a null bitmap, and
			// the request is sent without an image.
			String photoUrl = urls[0];
			Bitmap avatarBitmap = null;
			try {
				InputStream in = new URL(photoUrl).openStream();
				try {
					avatarBitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return avatarBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			File saveFile = null;
			ContentValues params = new ContentValues();
			if (result != null) {
				saveFile = saveFileFromBmpIntrnlStorage(result);
			}
			if (saveFile != null) {
				params.put("image", saveFile.getAbsolutePath());
			}
			execFacebookSocialLoginRequest(params, mUser, mUsername);
		}
	}

	/**
	 * Saves the avatar as a JPEG in app-private storage and returns its File.
	 */
	private File saveFileFromBmpIntrnlStorage(Bitmap bitmap) {
		// create a media file name
		String fileName = createUniqueFilename(true);

		return saveFile(getBaseActivity(), bitmap, fileName);
	}

	private static String createUniqueFilename(boolean isJpeg) {
		// Names have second precision: "JPG_", a yyyyMMdd_HHmmss timestamp and ".jpg". Two saves
		// within the same second use the same name, and the second overwrites the first.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return "JPG_" + timeStamp + (isJpeg ? ".jpg" : "");
	}

	private File saveFile(Context context, Bitmap bmp, String filename) {
		try {
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// Compressed as JPEG at quality 50 to keep the upload small.
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "file not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "io exception");
			e.printStackTrace();
		}
		// Returns the path from getFileStreamPath whether or not the write succeeded.
		return getBaseActivity().getFileStreamPath(filename);
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		Log.i("FACEBOOK_RESULTS", " onSuccess ");

		// A denied email permission shows a warning, but the profile request still runs.
		// execFacebookSocialLoginRequest then handles the missing email.
		if (loginResult.getRecentlyDeniedPermissions().contains(EMAIL)) {
			getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_LOGIN_CUSTOMER_FACEBOOK_PERMISSION_REQUIRED), getString(R.string.shopname)), true);
		}

		onFacebookSuccessLogin();
	}

	@Override
	public void onCancel() {
		Log.i("FACEBOOK_RESULTS", " onCancel ");
		// Cancelling logs out the partial session and hides the loading started by the button
		// click.
		FacebookUtils.facebookLogout();
		getBaseActivity().hideLoading();
        }

	@Override
	public void onError(FacebookException exception) {
		Log.i("FACEBOOK_RESULTS", " onError ");
        FacebookUtils.facebookLogout();
		// The SDK's localized message is shown to the user as the error.
		getBaseActivity().displayInformationMessage(exception.getLocalizedMessage(), true);
		getBaseActivity().hideLoading();
	}

	private void onFacebookSuccessLogin() {
		// The "me" request calls back into onCompleted on this fragment with the fields from
		// FIELDS_FACEBOOK.
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				this);
		Bundle parameters = new Bundle();
		parameters.putString("fields", FIELDS_FACEBOOK);
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Launch facebook request again for email
	 */
	public void repeatFacebookEmailRequest() {
		try {
			// Asks again for the email read permission. A NullPointerException from the call is
			// caught and logged, and the screen stays as it is.
			LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList(EMAIL));
		} catch (NullPointerException e) {
			Log.e(TAG, "Error trying to launch facebook dialog for requesting permissions", e);
		}
	}

	@Override
	public void onCompleted(JSONObject user, GraphResponse response) {
		Log.i("FACEBOOK_RESULTS", " onCompleted ");
		// A returned user is kept for later dialog and terms flows, and a login is sent with an
		// empty username. No user means logout.
		if (user != null) {
			mFacebookUser = user;
			requestFacebookLogin(mFacebookUser, "");
		} else {
			FacebookUtils.facebookLogout();
		}
	}

	/**
	 * Listener required by enableAutoManage in onCreateView; connection failures are not acted on
	 * here.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	/**
	 * Sends the Facebook login or registration request
	 */
	private void execFacebookSocialLoginRequest(ContentValues params, JSONObject user, String usernameSuggestion) {

		// optString gives "" for missing keys. A missing id asks for permissions again, and a
		// missing email shows the error and sets mErrorLoginFB.
		String id = user.optString("id");
		String email = user.optString("email");
		if (id.isEmpty()) {
			repeatFacebookEmailRequest();
			return;
		} else if (email.isEmpty()) {
			getBaseActivity().displayInformationMessage(String.format(getString(R.string.STRING_ERROR_MESSAGE_FB_NUMBER), getString(R.string.shopname)), true);
			mErrorLoginFB = true;
			getBaseActivity().hideLoading();
		} else {

			params.put("email", email);
			params.put("id", user.optString("id"));
			params.put(FIRST_NAME_KEY, user.optString(FIRST_NAME_KEY));
			params.put(LAST_NAME_KEY, user.optString(LAST_NAME_KEY));
			params.put("gender", user.optString("gender"));
			params.put(SERVICE_KEY, "facebook");
			params.put("email", email);
			// A null suggestion leaves out both the username parameter and the username flag. An
			// empty string still sets both.
			if (usernameSuggestion != null) {
				params.put("username", usernameSuggestion);
			}

			Bundle bundle = new Bundle();

			if (usernameSuggestion != null) {
				bundle.putBoolean("username", true);
			}

			bundle.putBoolean("__autologin_requested__", true);
			bundle.putParcelable("form_data", params);

			// The register request resets registration mode, so a later attempt starts as a login.
			if (mIsRegistering) {
				RequestManager.newRequest(new CustomerFaceboookRegisterRequest())
						.setParameters(bundle)
						.setCallback(mResponseCallback)
						.execute();
				mIsRegistering = false;
			} else {
				RequestManager.newRequest(new CustomerFacebookLoginRequest())
						.setParameters(bundle)
						.setCallback(mResponseCallback)
						.execute();
			}
		}
	}

	/**
	 * Sends the Google login or registration request
	 */
	private void executeGoogleSocialLoginRequest(ContentValues params, String userNameSuggestion) {
		Log.d(TAG, "code1social: triggerEvent LogInEvent");

		Bundle bundle = new Bundle();

		// The username sent is a non-empty user suggestion first, then the Google display name,
		// and none otherwise. The username flag is set only for the suggestion.
		params.put(SERVICE_KEY, "google");
		params.put("id", mCurrentGoogleAccount.getId());
		params.put("email", mCurrentGoogleAccount.getEmail());
		if (userNameSuggestion != null && !userNameSuggestion.isEmpty()) {
			params.put("username", userNameSuggestion);
			bundle.putBoolean(GOOGLE_LOGIN_USERNAME, true);
		} else if(mCurrentGoogleAccount.getDisplayName() != null && !mCurrentGoogleAccount.getDisplayName().isEmpty()){
			// otherwise send the current user display name
            params.put("username", mCurrentGoogleAccount.getDisplayName());
		}

		// The display name is split on single spaces: the first token becomes the first name, and
		// the rest, rejoined with spaces, becomes the last name. For "Ana Maria Silva" the first
		// name is "Ana" and the last name is "Maria Silva", joined from the second word on. A
		// one-word name gives an empty last name.
		String[] nameParts = null;
		if (mCurrentGoogleAccount != null && mCurrentGoogleAccount.getDisplayName() != null) {
			nameParts = mCurrentGoogleAccount.getDisplayName().split(" ");
		}

		String firstName = "";
		String lastName = "";

		if (nameParts != null && nameParts.length > 0) {
			firstName = nameParts[0];
			nameParts[0] = "";
			lastName = StringUtils.join(nameParts, " ", 1, nameParts.length);
		}

		params.put(FIRST_NAME_KEY, firstName);
		params.put(LAST_NAME_KEY, lastName);

		bundle.putBoolean("__autologin_requested__", true);
		bundle.putParcelable("form_data", params);

		// Chooses between register and login requests by mIsRegistering, and both use the same
		// form data.
		if (mIsRegistering) {
			RequestManager.newRequest(new CustomerGoogleRegisterRequest())
					.setParameters(bundle)
					.setCallback(mResponseCallback)
					.execute();
		} else {
			RequestManager.newRequest(new CustomerGoogleLoginRequest())
					.setParameters(bundle)
					.setCallback(mResponseCallback)
					.execute();
		}
	}

	@Override
	public void callTermsAndConditions() {
		// The username and the Facebook user JSON go to the terms screen under the keys that
		// onResume reads back. For Google, the account is kept in temporary storage instead.
		Bundle bundle = new Bundle();
		bundle.putBoolean("from_login", true);
		bundle.putString("pt.rocket.view.Customer", mUsernameSuggestion);

		if (mFacebookUser != null) {
			bundle.putString("facebook_info", mFacebookUser.toString());
		} else {
			CustomApplication.INSTANCE.storeTempGoogleAccount(mCurrentGoogleAccount);
		}

		ScreenManager.newScreen(FragmentType.TERMS_OF_SERVICE)
				.setParameters(bundle)
				.show(getBaseActivity());
		// The username dialog is dismissed after the terms screen opens, and onResume shows it
		// again when the user comes back with these keys.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
