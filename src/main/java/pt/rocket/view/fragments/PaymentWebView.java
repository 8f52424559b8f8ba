/*
 * Runs an external payment in a web view: it opens "key_url", posting "key_post_data" when that
 * is given. When the payment site sends the browser to a page whose address says the payment
 * failed ("fail"), the payment failure screen is shown; on a success page ("success") the
 * purchases are shown. The cart was emptied before this screen opened.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.Charset;
import java.util.Locale;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.utils.ScreenManager;

public class PaymentWebView extends BaseFragment {

    private WebView mWebView;

    public PaymentWebView() {
        super(R.string.STRING_SETTINGS_PAYMENT_LABEL, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PAYMENT_WEBVIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPaymentPage(url);
            }
        });

        Bundle args = getArguments();
        String url = args.getString("key_url");
        String postData = args.getString("key_post_data");
        if (postData != null) {
            mWebView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
        } else {
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    /**
     * @return true when the page ends the payment and another screen was opened instead
     */
    private boolean onPaymentPage(String url) {
        String lowerUrl = url.toLowerCase(Locale.US);
        if (lowerUrl.contains("fail")) {
            Bundle bundle = new Bundle();
            bundle.putString("responseerrormessage", getString(R.string.STRING_PAYMENT_ERROR_MESSAGE));
            ScreenManager.newScreen(FragmentType.PAYMENT_FAILURE).setParameters(bundle).show(getBaseActivity());
            return true;
        } else if (lowerUrl.contains("success")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "buyer");
            ScreenManager.newScreen(FragmentType.MY_PURCHASES).setParameters(bundle).addToBackstack().show(getBaseActivity());
            return true;
        }
        return false;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }
}
