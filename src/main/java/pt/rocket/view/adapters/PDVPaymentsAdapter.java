/*
 * Feeds a BaseAdapter list of payment icons with labels, drawn from one of two sources. When the
 * PaymentMethod list is non-null, it drives the count, the items and the views; otherwise the
 * DatasetPaymentObject list does. getView reuses row views through an Item tag, loads each image
 * through RocketImageLoader together with a second image view, and sets the label text.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.objects.DatasetPaymentObject;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.utils.RocketImageLoader;

public class PDVPaymentsAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;

    private ArrayList<PaymentMethod> mPaymentMethods = new ArrayList<PaymentMethod>();
    private ArrayList<DatasetPaymentObject> mPaymentMethodsCreatePreview = new ArrayList<DatasetPaymentObject>();

    public PDVPaymentsAdapter(Context context, ArrayList<PaymentMethod> paymentMethods,
                              ArrayList<DatasetPaymentObject> mCvsDataset) {
        mPaymentMethods = paymentMethods;
        mPaymentMethodsCreatePreview = mCvsDataset;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The same null test picks the source in getItem and getView, so all three always agree;
        // if both lists are null, this throws.
        if (mPaymentMethods != null)
            return mPaymentMethods.size();
        else
            return mPaymentMethodsCreatePreview.size();
    }

    @Override
    public Object getItem(int position) {
        if (mPaymentMethods != null)
            return (Parcelable) mPaymentMethods.get(position);
        else
            return (Parcelable) mPaymentMethodsCreatePreview.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item;

        // A recycled row carries its Item in the tag; a fresh row gets an empty Item that is
        // filled in below.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.pdv_payments_image, parent, false);
            item = new Item();

            convertView.setTag(item);
        } else {
            item = (Item) convertView.getTag();
        }

        // The lookups run on every call, recycled or not, so the Item only saves allocation and
        // not findViewById work.
        item.mImageView = (ImageView) convertView.findViewById(R.id.image_view);
        item.mNoImageView = (ImageView) convertView.findViewById(R.id.no_image_view);
        item.mLabel = (TextView) convertView.findViewById(R.id.payment_label);
        String imageUrl, paymentLabel;
        if (mPaymentMethods != null) {
            imageUrl = mPaymentMethods.get(position).getImageUrl();
            paymentLabel= mPaymentMethods.get(position).getLabel();
        } else {
            imageUrl = mPaymentMethodsCreatePreview.get(position).getImageUrl();
            paymentLabel= mPaymentMethodsCreatePreview.get(position).getLabel();
        }
        //load image
        RocketImageLoader.instance.loadImage(
                imageUrl,
                item.mImageView,
                null, item.mNoImageView);
        item.mLabel.setText(paymentLabel);

        return convertView;
    }

    private static class Item {
        ImageView mImageView;
        ImageView mNoImageView;
        TextView mLabel;
    }
    
}
