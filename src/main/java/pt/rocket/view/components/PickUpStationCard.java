package pt.rocket.view.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.view.R;

/**
 * Card that shows a pickup station's name, address, opening hours, phone, shipping fee and
 * availability, each in a text view that is hidden when its value is empty. Address, opening hours
 * and phone each have a label that follows its value's visibility until hideLables is called. From
 * then on, mLablesHidden keeps those setters from showing a label again, and no method clears it.
 * Setters may run before or after hideLables, since it also hides the labels directly.
 */
public class PickUpStationCard extends LinearLayout {

    /**
     * Kept only for the setTextAppearance call in hideLables.
     */
    private Context mContext;

    protected TextView mPickUpName;
    protected TextView mPickUpAddress;
    protected TextView mPickUpOpeningHours;
    protected TextView mPickUpShippingFee;
    protected TextView mPickUpPhone;
    protected TextView mPickUpAvailable;
    protected TextView mPickUpAddressLable;
    protected TextView mPickUpOpeningHoursLable;
    protected TextView mPickUpPhoneLable;
    private boolean mLablesHidden;

    public PickUpStationCard(Context context) {
        this(context, null);
    }

    public PickUpStationCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PickUpStationCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.pick_up_card, this);
        mContext = context;
        mPickUpName = (TextView) findViewById(R.id.pick_up_name);
        mPickUpAddress = ((TextView) findViewById(R.id.pick_up_address));
        mPickUpOpeningHours = ((TextView) findViewById(R.id.pick_up_opening_hour));
        mPickUpPhone = (TextView) findViewById(R.id.pick_up_address_phone);
        mPickUpPhone = (TextView) findViewById(R.id.pick_up_address_phone);
        mPickUpAvailable = ((TextView) findViewById(R.id.shipping_time));
        mPickUpShippingFee = ((TextView) findViewById(R.id.shipping_fee));
        mPickUpAddressLable = ((TextView) findViewById(R.id.pick_up_address_lable));
        mPickUpOpeningHoursLable = ((TextView) findViewById(R.id.pick_up_opening_hour_lable));
        mPickUpPhoneLable = ((TextView) findViewById(R.id.pick_up_phone_lable));
    }

    public void setPickUpName(String name) {
        setLineText(mPickUpName, name);
    }

    /**
     * An empty address also hides its label; a non-empty one shows it unless hideLables was called.
     * A null address throws on isEmpty() before setLineText's null handling runs.
     */
    public void setPickUpAddress(String address) {
        if (address.isEmpty()) {
            mPickUpAddressLable.setVisibility(GONE);
        } else if (!mLablesHidden) {
            mPickUpAddressLable.setVisibility(VISIBLE);
        }
        setLineText(mPickUpAddress, address);
    }

    /**
     * Follows the same label rule as setPickUpAddress, including the need for a non-null argument.
     */
    public void setPickUpOpeningHours(String openingHours) {
        if (openingHours.isEmpty()) {
            mPickUpOpeningHoursLable.setVisibility(GONE);
        } else if (!mLablesHidden) {
            mPickUpOpeningHoursLable.setVisibility(VISIBLE);
        }
        setLineText(mPickUpOpeningHours, openingHours);
    }

    public void setPickUpPhone(String phone) {
        if (phone.isEmpty()) {
            mPickUpPhoneLable.setVisibility(GONE);
        } else if (!mLablesHidden) {
            mPickUpPhoneLable.setVisibility(VISIBLE);
        }
        setLineText(mPickUpPhone, phone);
    }

    /**
     * Shipping fee and availability have no label, so an empty or null value only hides their own
     * view.
     */
    public void setPickUpShippingFee(String shipping_fee) {
        setLineText(mPickUpShippingFee, shipping_fee);
    }

    public void setPickUpAvaiable(String available) {
        setLineText(mPickUpAvailable, available);
    }

    /**
     * On empty or null text the view is hidden but keeps its old text; only a later non-empty call
     * replaces it.
     */
    public void setLineText(TextView lineView, CharSequence text) {
        if(!TextUtils.isEmpty(text)) {
            lineView.setVisibility(VISIBLE);
            lineView.setText(text);
        } else {
            lineView.setVisibility(GONE);
        }
    }

    /**
     * Looks the views up by id instead of using the fields, but they are the same views as
     * mPickUpName and the three label fields. The name view must be a CustomTextView for the cast
     * to hold, and it is restyled to the caption appearance.
     */
    public void hideLables() {
        ((CustomTextView)findViewById(R.id.pick_up_name)).setTextAppearance(mContext, R.style.Text_Caption);
        findViewById(R.id.pick_up_address_lable).setVisibility(GONE);
        findViewById(R.id.pick_up_opening_hour_lable).setVisibility(GONE);
        findViewById(R.id.pick_up_phone_lable).setVisibility(GONE);
        // Once set, later address, hours and phone calls leave their labels gone even for
        // non-empty values.
        mLablesHidden = true;
    }

}
