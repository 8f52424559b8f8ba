/*
 * Lets the user pick one reason from a list for reporting a product, then hands a prepared email
 * to whichever mail app the user chooses. onCreate reads the product from a parcelable argument,
 * and onResume sends tracking events for it. onCreateView builds the list and a send button that
 * stays disabled until the item listener records a first selection. reportItemClicked reads the
 * selected reason back from the adapter and builds a plain-text body from the customer's screen
 * name or device ID, the product name and SKU, and the reason. It then fires an ACTION_SEND
 * chooser, addressed to the country's customer-service address when one is known.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ReportItemAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.utils.tracking.TrackingManager;

public class ProductReportFragment extends BaseFragment {
    
    private CustomExpandableListView mReportItemListView;
    private ReportItemAdapter mReportItemAdapter;
    private View mReportItemButton;
    /**
     * Index of the selected reason in the adapter. -1 means nothing is selected yet, which keeps
     * the send button disabled and makes reportItemClicked do nothing.
     */
    private int mCurrentOptionPostion = -1;
    private DetailedProduct mProduct;
    
    public ProductReportFragment() {
        super(R.string.STRING_REPORT_ITEM, null, true);
    }

    /*
     * Override methods
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        
        return false;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        
    }
    
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.REPORT_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded at creation so the timing event in onResume can carry it as begin_time.
        mBeginRequestMillis = System.currentTimeMillis();
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The product stays null when no arguments were given; tracking and the product lines
            // of the email are then skipped.
            mProduct = (DetailedProduct) bundle.getParcelable("product");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getResources();
        // Tracking needs the SKU to form the screen name; for example, SKU "AB123" gives
        // "productReport_AB123".
        if(mProduct != null && null != mProduct.getSku()) {
            String sku = mProduct.getSku();
            String productScreenName = "productReport_" + sku;
            /*
             * TRACKING
             */
            Bundle params = new Bundle();
            params.putString("screen_name", productScreenName);
            // Google
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_REPORT, params);
            
            // Time
            params.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.PDV_REPORT, params);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // The window is resized rather than panned when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        final LayoutInflater inflaterService = (LayoutInflater) (getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflaterService.inflate(R.layout.product_report_fragment_layout, container, false);
        
        mReportItemListView = (CustomExpandableListView) view.findViewById(R.id.report_item_list_view);
        mReportItemAdapter = new ReportItemAdapter(getBaseActivity());
        mReportItemListView.setAdapter(mReportItemAdapter);
        // A selection kept from an earlier view is shown again in the new adapter.
        mReportItemAdapter.setSelectedOption(mCurrentOptionPostion);
        mReportItemListView.setOnItemClickListener(mOnItemClickListener);
        
        mReportItemButton = view.findViewById(R.id.send_report_button);
        // Stays disabled until the first list selection; a selection kept from an earlier view
        // enables it at once.
        mReportItemButton.setEnabled(-1 != mCurrentOptionPostion);
        mReportItemButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                reportItemClicked();
            }
        });
        
        return view;
    }
    
    /*
     * Private methods
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the first selection changes the button; later taps just move the selection.
            if (-1 == mCurrentOptionPostion) {
                mReportItemButton.setEnabled(true);
            }
            
            mCurrentOptionPostion = position;
            
            if (null != mReportItemAdapter) {
                // Passes the position to the adapter, and reportItemClicked later reads the reason
                // for it through getItem.
                mReportItemAdapter.setSelectedOption(mCurrentOptionPostion);
            }
        }
    };
    
    public void reportItemClicked() {
        if(-1 != mCurrentOptionPostion) {
            String reason = mReportItemAdapter.getItem(mCurrentOptionPostion);
            // The last entry is the free-text option. With 7 items, position 6 with an empty
            // reason shows the option-7 error and sends nothing. A non-empty reason such as "wrong
            // price" is sent as the option-7 label followed by ": wrong price".
            if(mCurrentOptionPostion == (mReportItemAdapter.getCount() -1)
                    && (null != reason && reason.isEmpty())) {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_REPORT_OPTION_7_ERROR), true);
                return;
            } else {
                if(mCurrentOptionPostion == (mReportItemAdapter.getCount() -1)) {
                    reason = getResources().getString(R.string.STRING_PRODUCT_REPORT_OPTION_7) + ": " + reason;
                }
            }
            
            // Report the produc to email
            StringBuffer message = new StringBuffer();
            
            // User info
            if (CustomApplication.INSTANCE.isLoggedIn() && (null != CustomApplication.CUSTOMER)
                    && (null != CustomApplication.CUSTOMER.getScreenName())) {
                // Logged-in customers with a screen name are identified by that name on the user
                // line.
                message.append(getResources().getString(R.string.STRING_PRODUCT_REPORT_EMAIL_USER_LABEL));
                message.append(' ');
                message.append(CustomApplication.CUSTOMER.getScreenName());
                message.append('\n');
            } else {
                // Otherwise the device ID fills the same user line, and the line is left out
                // entirely when the ID is null or empty.
                TelephonyManager telephonyManager = 
                        (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if ((null != telephonyManager.getDeviceId()) && !telephonyManager.getDeviceId().isEmpty()) {
                    message.append(getResources().getString(R.string.STRING_PRODUCT_REPORT_EMAIL_USER_LABEL));
                    message.append(' ');
                    message.append(telephonyManager.getDeviceId());
                    message.append('\n');
                }
            }
            
            // Product info
            if(null != mProduct) {
                // Each product line is added only when its value is non-empty, so a product
                // without a SKU yields just the name and reason lines.
                if((null != mProduct.getName()) && !mProduct.getName().isEmpty()) {
                    message.append(getResources().getString(R.string.STRING_PRODUCT_REPORT_EMAIL_PRODUCT_NAME_LABEL));
                    message.append(' ');
                    message.append(mProduct.getName());
                    message.append('\n');
                }
                if((null != mProduct.getSku()) && !mProduct.getSku().isEmpty()) {
                    message.append(getResources().getString(R.string.STRING_PRODUCT_REPORT_EMAIL_PRODUCT_SKU_LABEL));
                    message.append(' ');
                    message.append(mProduct.getSku());
                    message.append('\n');
                }
            }
            
            // Reason
            message.append(getResources().getString(R.string.STRING_PRODUCT_REPORT_EMAIL_PRODUCT_REASON_LABEL)).append(' ')
                    .append(reason);
            
            // Create the intent
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The rfc822 MIME type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            // Without a customer-service address in the country data, the email still goes out
            // with no recipient filled in.
            if((null != CustomApplication.INSTANCE.getCountry())
                    && (null != CustomApplication.INSTANCE.getCountry().getCsEmail())) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
                        new String[]{CustomApplication.INSTANCE.getCountry().getCsEmail()});
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.STRING_REPORT_ITEM));
            // The body ends with the reason line and has no trailing newline, unlike the label
            // lines before it.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());
            // createChooser always shows a picker titled with the report string instead of opening
            // a default app.
            startActivity(Intent.createChooser(
                    emailIntent, getResources().getString(R.string.STRING_REPORT_ITEM)));
        }
    }
}
