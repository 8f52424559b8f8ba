/*
 * Shows a piece of CMS content either as scrollable HTML text or in a JavaScript-enabled WebView,
 * choosing by whether the content starts with an http or https scheme. When the arguments carry no
 * content text, it loads the "url" argument in the WebView and sets the survey title on the
 * hosting activity. The inner WebViewClient turns the activity's loading indicator on as each page
 * starts and off when it finishes. It also closes the screen by triggering the activity's back
 * navigation as soon as a page on the storefront host starts loading.
 */
package pt.rocket.view.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.objects.CMSItem;

public class CMSContentFragment extends BaseFragment {

    private WebView mWebView;

    public CMSContentFragment() {
        super(R.string.STRING_NAV_ABOUT_APP_LABEL, null,
                true);

    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CMS_CONTENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");

        super.onCreateView(inflater, container, savedInstanceState);
        // The layout itself needs no loading state; later loading indicators come only from the
        // WebView client's page callbacks.
        getBaseActivity().hideLoading();
        View rootView = inflater.inflate(R.layout.cms_content_layout, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.webview);


        TextView htmlTextView = (TextView) rootView.findViewById(R.id.html_text);

        Bundle args = getArguments();
        // "response" takes priority over "url": the URL is used only when there is no content
        // object or its text is empty.
        CMSItem response = args.getParcelable("response");
        String baseUrl = args.getString("url");

        if(response != null && !response.getText().isEmpty()) {
            // Trimming first lets content with leading whitespace or newlines still be recognised
            // as a link by the prefix check below.
            String html = response.getText().trim();
            // Content that is itself a link is loaded in the web view, otherwise it is rendered as HTML text
            if((html.length() > 6 && html.substring(0, 7).contains("http://")) || (html.length() > 7 && html.substring(0, 8).contains("https://"))){
                htmlTextView.setVisibility(View.GONE);
                setWebView(html);
            }
            else{
                htmlTextView.setText(Html.fromHtml(html));
                htmlTextView.setVisibility(View.VISIBLE);
                htmlTextView.setMovementMethod(new ScrollingMovementMethod());
                mWebView.setVisibility(View.GONE);
            }
        }
        else if (baseUrl != null && !baseUrl.isEmpty()) {
            // Posting defers the title change to a later pass of the main thread's message loop,
            // so it runs after view creation has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // By the time the posted task runs the fragment may have been torn down, so
                    // the title is set only while its UI is still active.
                    if(isFragmentUIActive() && !isDetached()) {
                        getBaseActivity().setTitle(getResources().getString(R.string.STRING_SURVEY));
                    }
                }
            });
            setWebView(baseUrl);
        }

        return rootView;
    }

    /**
     * The client is installed before loadUrl so that the first load already reports through
     * CustomWebViewClient's callbacks.
     */
    private void setWebView(String url){
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.loadUrl(url);
    }


    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Log.e("WEBVIEW_URL","Received error: " +  errorCode + " " + description + " " + failingUrl);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning false keeps every followed link inside this WebView instead of handing it
            // to another app, so onPageStarted still sees each navigation.
            return false;
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            Log.i("WEBVIEW_URL", "ON RECEIVED HTTP AUTH REQUEST");
        }

        @Override
        public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
            handler.cancel();
            getBaseActivity().hideLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("WEBVIEW_URL", "onPageFinished: url = "+url);
            // Pairs with showLoading in onPageStarted, so the indicator stays up from each page
            // start to its finish.
            getBaseActivity().hideLoading();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.i("WEBVIEW_URL", "code1payment : onLoadResource");
            try
            {
                Log.d("WEBVIEW_URL", "onLoadResource: url = "+url);

            }
            catch(OutOfMemoryError e){
                Log.d("WEBVIEW_URL", "onLoadResource: url = OOF");
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i("WEBVIEW_URL", "code1payment : onPageStarted : " + url);
            Log.d("WEBVIEW_URL", "onPageStarted: url = "+url);
            // Navigating back to the shop's own site closes this screen
            if ("www.storefront.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
                mWebView.clearView();
                mWebView.clearCache(false);
                getBaseActivity().onBackPressed();
                Log.i("WEBVIEW_URL", "back pressed");
            }
            else
                getBaseActivity().showLoading(true);
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }
}
