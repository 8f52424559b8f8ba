/*
 * Pages through a fixed set of wizard tip layouts, one page per layout resource id. The
 * constructor draws one step indicator per page, marking the first step, or the last one under
 * right-to-left layout. instantiateItem inflates a page, then, depending on the wizard type,
 * either attaches a WebView that shows CMS HTML once both the view and the content from
 * setCMSContent exist, or fills in the buyers or sellers welcome text for the home wizard.
 */
package pt.rocket.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.wizards.WizardFragment;

public class TipsPagerAdapter extends PagerAdapter {

    /**
     * Cloned so that later changes to the caller's array do not change the pages.
     */
    private final int[] mTipsPages;
    private final LayoutInflater mLayoutInflater;

    private WizardFragment.WIZARDS_TYPE wizardType = WizardFragment.WIZARDS_TYPE.HOME_WIZARD;
    private final Context mContext;

    private String mCMSContent= null;
    /**
     * Holds the WebView from the last search-wizard page built. Content given before that page
     * exists waits in mCMSContent and is applied when the page is built, so setCMSContent and
     * instantiateItem may run in either order.
     */
    private WebView mCMSWebView = null;

    public TipsPagerAdapter(final Context context, final LayoutInflater layoutInflater, final View parent, final int[] layout, WizardFragment.WIZARDS_TYPE type) {
        mLayoutInflater = layoutInflater;
        mTipsPages = layout.clone();
        mContext = context;
        wizardType = type;
        if (context != null) {
            final Resources resources = context.getResources();
            final LinearLayout indicatorsContainer = (LinearLayout) parent.findViewById(R.id.indicators_container);
            if (indicatorsContainer != null) {
                indicatorsContainer.removeAllViews();
                final int numIndicators = mTipsPages.length;
                for (int index = 1; index <= numIndicators; index++) {
                    final ImageView indicator = new ImageView(context);
                    indicator.setTag("indicator" + index);
                    
                    // Under right-to-left layout the last indicator is marked as the current step,
                    // matching pages listed in reverse.
                    if ((CustomApplication.INSTANCE.isRTL() ? (index == numIndicators) : (index == 1))) {
                        indicator.setImageResource(R.drawable.wizardstep_self);
                    } else {
                        indicator.setImageResource(R.drawable.wizardstep);
                    }

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (index != numIndicators) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (CustomApplication.INSTANCE.isRTL()) {
                                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                            } else {
                                params.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                            }
                        } else {
                            params.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                        }
                    }
                    indicator.setLayoutParams(params);
                    indicatorsContainer.addView(indicator);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mTipsPages.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        if (mTipsPages.length == 0) {
            return null;
        }
        // When a later page is asked for while the container is empty, a copy of the first layout
        // is inflated and added first.
        if (position != 0 && container.getChildCount() <= 0) {
            container.addView(mLayoutInflater.inflate(mTipsPages[0], container, false), 0);
        }

        final View viewPagerItem = mLayoutInflater.inflate(mTipsPages[position], container, false);

        switch (wizardType){
            case HOME_SEARCH_WIZARD:
                mCMSWebView = (WebView) viewPagerItem.findViewById(R.id.webview);
                setWebviewContent();
                break;
            case HOME_WIZARD:
                // Adjust welcome text for the buyers and sellers tips
                int indexBuyers = (CustomApplication.INSTANCE.isRTL() ? 2 : 1);
                int indexSellers = (CustomApplication.INSTANCE.isRTL() ? 1 : 2);
                int indexBrands = (CustomApplication.INSTANCE.isRTL() ? 0 : 3);
                // Get the country config to decide if the sellers tab should be integrated or replaced.
                if (CustomApplication.INSTANCE.getCountry() != null && !CustomApplication.INSTANCE.getCountry().createSellingIsAvailable()) {
                    //ShoppingBrands available in place of Sellers tab
                    if (position == indexSellers) {
                        // Only the index used by the text checks below changes; the page was
                        // already inflated from the original position. Left to right, position 2
                        // becomes 3, which matches neither check, so the sellers page gets no
                        // welcome text.
                        position = indexBrands;
                    }
                }
                if (position == indexBuyers) {
                    ((TextView) viewPagerItem.findViewById(R.id.welcome_text)).setText(String.format(mContext.getString(R.string.STRING_HOME_TIP_BUYERS), "Example Shop"));
                } else if (position == indexSellers) {
                    ((TextView) viewPagerItem.findViewById(R.id.welcome_text)).setText(String.format(mContext.getString(R.string.STRING_HOME_TIP_SELLERS), "Example Shop"));
                }
                break;
            default:
                break;
        }
        
        // Index 0 puts the page first among the container's children.
        container.addView(viewPagerItem, 0);
        return viewPagerItem;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }
    
    public void setCMSContent(final String cmsContent) {
        mCMSContent = cmsContent;
        setWebviewContent();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebviewContent() {
        // Nothing loads until both the view and the content exist. JavaScript is turned on before
        // the HTML is loaded.
        if (mCMSWebView != null && mCMSContent != null) {
            mCMSWebView.getSettings().setJavaScriptEnabled(true);
            mCMSWebView.loadData(mCMSContent, "text/html", "utf-8");
        }
    }
}
