/*
 * A compound LinearLayout that inflates an address card layout into itself and has one setter per
 * address line. Each setter goes through setLineText, so a line shows only when its text is
 * non-empty and collapses otherwise. The card therefore shrinks around missing fields.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.view.R;

public class AddressCard extends LinearLayout {

    protected TextView mAddressType;
    protected TextView mName;
    protected TextView mStreetLine1;
    protected TextView mStreetLine2;
    protected TextView mCityPostal;
    protected TextView mPhoneNumber;

    /**
     * Passes null attributes, so no XML attributes apply to a card built in code.
     */
    public AddressCard(final Context context) {
        this(context, null);
    }

    public AddressCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AddressCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Inflates with this as the root, so the card's children attach directly to it. The lookups
     * must come after the inflate, because findViewById returns null for views that are not yet
     * attached.
     */
    private void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.address_card, this);

        mAddressType =  (TextView) findViewById(R.id.address_type);
        mName = (TextView) findViewById(R.id.address_name);
        mStreetLine1 = (TextView) findViewById(R.id.street_line_1);
        mStreetLine2 = (TextView) findViewById(R.id.street_line_2);
        mCityPostal = (TextView) findViewById(R.id.city_postal);
        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
    }

    public void setAddressType(String addressType){
        setLineText(this.mAddressType, addressType);
    }

    public void setAddressName(String addressName){
        setLineText(this.mName, addressName);
    }

    public void setStreetLine1(String streetLine1){
        setLineText(this.mStreetLine1, streetLine1);
    }

    public void setStreetLine2(String streetLine2){
        setLineText(this.mStreetLine2, streetLine2);
    }

    public void setCityPostal(String cityPostal){
        setLineText(this.mCityPostal, cityPostal);
    }

    public void setPhoneNumber(String phoneNumber){
        setLineText(this.mPhoneNumber, phoneNumber);
    }

    /**
     * Null or empty text sets the line to GONE, so it takes no space. For example, a blank
     * streetLine2 removes that row instead of leaving a gap. Non-empty text makes the view visible
     * again, so a card filled twice brings back lines that were hidden earlier.
     */
    public void setLineText(TextView line, CharSequence text){
        if(!TextUtils.isEmpty(text)) {
            line.setVisibility(VISIBLE);
            line.setText(text);
        } else {
            line.setVisibility(GONE);
        }
    }
}
