/*
 * Shows the terms-and-conditions text as HTML in a single text view, fetching it once with a
 * MainAppTermsConditionsRequest and caching it in mTermsContent so later resumes render it without
 * another request. onCreate reads the origin flags from the arguments and records the start time.
 * onResume either shows the activity's loading and triggers the request, or renders the cached
 * text. onSuccessEvent stores and renders the first returned string and reports timing, and both
 * callbacks hide the loading. onBackPressed chooses the fallback screen from the origin flags.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MainAppTermsConditionsRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class TermsOfServiceFragment extends BaseFragment
{

    CustomTextView mTextView;

    /**
     * Null means not yet loaded; onResume uses this to decide between requesting and rendering.
     */
    private String mTermsContent = null;

    /**
     * Set in onCreate only by the presence of the "from_checkout" key; the key's value is never
     * read.
     */
    private Boolean mFromCheckout = false;

    /**
     * Only set when "from_checkout" is absent, so if both keys are present only mFromCheckout
     * becomes true.
     */
    private Boolean mFromLogin = false;

    /**
     * Replaced by getArguments() in onCreate, so it can end up null; on back it is passed
     * unchanged to the login screen.
     */
    private Bundle mArgs = new Bundle();

    public TermsOfServiceFragment() {

        super(R.string.STRING_REGISTRATION_TERMS_LINK, null, true);
    }

    @Override
    public FragmentType getFragmentType() {

        return FragmentType.TERMS_OF_SERVICE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mArgs = getArguments();
        if (mArgs != null) {
            if (mArgs.containsKey("from_checkout")) {
                mFromCheckout = true;
            } else if (mArgs.containsKey("from_login")) {
                mFromLogin = true;
            }
        }
        // Measured from creation, so the timing reported later covers the whole wait, and a resume
        // with cached text reports the time since creation.
        mBeginRequestMillis = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View mView = inflater.inflate(R.layout.terms_of_service_fragment_layout, container, false);

        mTextView = (CustomTextView)mView.findViewById(R.id.terms_of_service);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().hideSoftKeyboard();
        Bundle bundle = new Bundle();
        getResources();
        bundle.putString("screen_name", "TermsOfService");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.TERMS_OF_SERVICE, bundle);
        // An error leaves this null as well, so the next resume retries the request.
        if (mTermsContent == null) {
            getBaseActivity().showLoading();
            triggerGetTermsOfService();
        } else {
            mTextView.setText(Html.fromHtml(mTermsContent));
            bundle.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.TERMS_OF_SERVICE, bundle);
        }
    }

    @Override
    public boolean onBackPressed() {

        boolean isBackTracked = false;
        // From login, the base handling runs first and only falls back to the LOGIN screen if back
        // was not consumed; from checkout, false is returned without calling the base; otherwise
        // the fallback is REGISTRATION.
        if (mFromCheckout || mFromLogin) {
            if (mFromLogin) {
                isBackTracked = super.onBackPressed();
                if (!isBackTracked) {
                    ScreenManager.newScreen(FragmentType.LOGIN).setParameters(mArgs).show(getBaseActivity());
                    isBackTracked = true;
                }
            }
        } else {
            isBackTracked = super.onBackPressed();
            if (!isBackTracked) {
                ScreenManager.newScreen(FragmentType.REGISTRATION).show(getBaseActivity());
                isBackTracked = true;
            }
        }

        return isBackTracked;
    }

    /**
     * Trigger a request to get the terms of service
     */
    private void triggerGetTermsOfService() {
        // create mainAppTerms request
        MainAppTermsConditionsRequest mainAppTermsConditionsRequest = new MainAppTermsConditionsRequest();

        // The result comes back through mResponseCallback.
        RequestManager.newRequest(mainAppTermsConditionsRequest).setCallback(mResponseCallback).execute();
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        switch (request.getEventType()) {
        /* get terms */
        case GET_TERMS_EVENT:
            // Only the first string of the response is used; an empty list leaves mTermsContent
            // null, so nothing is rendered and no timing is sent.
            ArrayList<String> termcontents = ((MainAppTermsConditionsRequest)request).getResponse();
            mTermsContent = null;
            if (termcontents.isEmpty()) {
                mTermsContent = null;
            } else {
                mTermsContent = termcontents.get(0);
            }
            if (mTermsContent != null) {
                Log.i(TAG, "code1terms : " + mTermsContent);

                mTextView.setText(Html.fromHtml(mTermsContent));
                Bundle bundle = new Bundle();
                getResources();
                bundle.putString("screen_name", "TermsOfService");
                bundle.putLong("begin_time", mBeginRequestMillis);
                TrackingManager.trackTiming(TrackingManager.TrackingScreen.TERMS_OF_SERVICE, bundle);
            }
            break;
        default:
            break;
        }

        // Runs for every success event, including other event types, balancing the showLoading in
        // onResume.
        getBaseActivity().hideLoading();
    }

    /**
     * Lets the activity handle the error response and hides the loading.
     *
     * @param request indicates the request object reference.
     * @return always true.
     */
    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        getBaseActivity().handleErrorResponse(request.getResponseBundle());
        getBaseActivity().hideLoading();
        return true;
    }

}
