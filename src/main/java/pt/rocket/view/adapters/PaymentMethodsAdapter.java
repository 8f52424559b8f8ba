/*
 * Shows a PaymentMethod list as rows with a checkbox, an optional auto-submission code, a
 * more-info button and an unavailability note. A single mSelectedPosition decides which row is
 * checked. While binding, the value of a method's first field is copied into its auto-submission
 * code, so displaying a row changes the model object. The "IntbidPostPayment" row loses its
 * checkbox and shows a singular or plural notice when some products exclude it. Tapping more-info
 * reads the PaymentMethod stored in the button's tag and opens the MORE_INFO_PAYMENT screen with a
 * title and HTML content.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.objects.Field;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.utils.ScreenManager;

public class PaymentMethodsAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<PaymentMethod> mPaymentMethods;
    /**
     * Starts at 0, so the first row is checked until setSelectedPosition changes it.
     */
    private int mSelectedPosition = 0;
    /**
     * Filled with one empty string per payment method by initializeCSVList.
     */
    private final ArrayList<String> mAutoSubmissionCSV;
    private final BaseActivity mContext;
    /**
     * Number of products for which the IntbidPostPayment method is unavailable; any value above 0
     * disables that row.
     */
    private final int mCODDisabledProducts;

    public PaymentMethodsAdapter(BaseActivity context, ArrayList<PaymentMethod> paymentMethods, int codDisabledProducts) {
        this.mContext = context;
        this.mPaymentMethods = paymentMethods;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAutoSubmissionCSV = new ArrayList<String>();
        mCODDisabledProducts = codDisabledProducts;

        // Must run after mPaymentMethods is assigned, because the loop bound comes from getCount.
        initializeCSVList();
    }

    @Override
    public int getCount() {
        return mPaymentMethods.size();
    }

    @Override
    public Object getItem(int position) {
        return mPaymentMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private void initializeCSVList() {
        for (int i = 0; i < getCount(); i++) {
            mAutoSubmissionCSV.add("");
        }
    }

    /**
     * Only stores the index; rows show the new check state the next time getView runs for them.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item;
        TextView name;
        CheckBox checkBox;
        TextView csv;
        TextView moreInfoButton;
        TextView paymentUnavaliable;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_methods_item, parent, false);
            item = new Item();
            item.mPaymentName = (TextView) convertView.findViewById(R.id.payment_method_name);
            item.mCheckBoxView = (CheckBox) convertView.findViewById(R.id.checkbox_item);
            item.mCSVView = (TextView) convertView.findViewById(R.id.csv);
            item.mMoreInfoButton = (TextView) convertView.findViewById(R.id.more_info_button);
            // The shared listener is attached once at inflation; the method it acts on is passed
            // per bind through the button tag.
            item.mMoreInfoButton.setOnClickListener(mOnClickMoreInfoButton);
            item.mPaymentUnavailableView = (TextView) convertView.findViewById(R.id.payment_unavailable);
            convertView.setTag(item);
        } else {
            item = (Item) convertView.getTag();
        }

        name = item.mPaymentName;
        checkBox = item.mCheckBoxView;
        csv = item.mCSVView;
        moreInfoButton = item.mMoreInfoButton;
        paymentUnavaliable = item.mPaymentUnavailableView;

        final PaymentMethod paymentMethod = mPaymentMethods.get(position);

        if (paymentMethod.getFields() != null && paymentMethod.getFields().size() > 0) {
            Field field = paymentMethod.getFields().get(0);
            // Copies only when the model has no code yet, so a code already on the object wins and
            // repeated binds leave it unchanged; getValue and getAutoSubmissionCode must not
            // return null.
            if (!field.getValue().isEmpty() && paymentMethod.getAutoSubmissionCode().isEmpty()) {
                paymentMethod.setAutoSubmissionCode(field.getValue());
            }
        }

        name.setText(paymentMethod.getLabel());

        // Both the checkbox and the enabled state of the name are set on every bind, so a recycled
        // row never keeps a stale selection look.
        if (position == mSelectedPosition) {
            checkBox.setChecked(true);
            name.setEnabled(true);
        } else {
            checkBox.setChecked(false);
            name.setEnabled(false);
        }

        // The null check comes first so a missing type skips the branch instead of throwing; a
        // shown code also hides the more-info button, though the branch below can still override
        // that.
        if (null != paymentMethod.getType() && paymentMethod.getType().equals("AutoSubmissionInternal")
                && !paymentMethod.getAutoSubmissionCode().isEmpty()) {
            csv.setVisibility(View.VISIBLE);
            csv.setText(paymentMethod.getAutoSubmissionCode());
            moreInfoButton.setVisibility(View.GONE);
        } else {
            csv.setVisibility(View.GONE);
        }

        // With a count of 1, the singular string is formatted with 1; with a count of 3, the
        // plural string is formatted with 3. getName must not return null.
        if (paymentMethod.getName().equalsIgnoreCase("IntbidPostPayment") && mCODDisabledProducts > 0) {
            if (mCODDisabledProducts == 1) {
                paymentUnavaliable.setText(String.format(mContext.getString(R.string.STRING_COD_ONE_ITEM), mCODDisabledProducts));
            } else {
                paymentUnavaliable.setText(String.format(mContext.getString(R.string.STRING_COD_N_ITEMS), mCODDisabledProducts));
            }
            moreInfoButton.setVisibility(View.GONE);
            paymentUnavaliable.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            paymentUnavaliable.setVisibility(View.GONE);

            // The button shows only when there is more-info text and no auto-submission code, and
            // the tag carries the model for mOnClickMoreInfoButton.
            if (paymentMethod.getMoreInfo() != null && !paymentMethod.getMoreInfo().isEmpty() && paymentMethod.getAutoSubmissionCode().isEmpty()) {
                moreInfoButton.setVisibility(View.VISIBLE);
                moreInfoButton.setTag(paymentMethod);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so row layout stays aligned
                // across rows.
                moreInfoButton.setVisibility(View.INVISIBLE);
                moreInfoButton.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    private final View.OnClickListener mOnClickMoreInfoButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set only in the visible branch above, so a click always reads the method
            // bound to that row.
            PaymentMethod paymentMethod = (PaymentMethod) v.getTag();
            String moreInfoText = paymentMethod.getMoreInfo();

            Bundle params = new Bundle();
            params.putString("title", paymentMethod.getLabel());
            params.putString("html_content", moreInfoText);

            // The bundle keys "title" and "html_content" are what the opened screen receives.
            ScreenManager.newScreen(FragmentType.MORE_INFO_PAYMENT).setParameters(params).show(mContext);
        }
    };

    private static class Item {
        TextView mPaymentName;
        CheckBox mCheckBoxView;
        TextView mCSVView;
        TextView mMoreInfoButton;
        TextView mPaymentUnavailableView;
    }
}
