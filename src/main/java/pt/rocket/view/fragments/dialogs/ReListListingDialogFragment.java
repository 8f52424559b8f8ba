/*
 * Shows a full-screen dialog for relisting a product listing with a chosen duration. Creating the
 * dialog requests the available durations, and the result fills a single-choice list. Tapping a
 * row records that duration, marks it with a check and enables OK. OK sends a relist
 * ListingActionsRequest with the SKU from the arguments and the duration name. On success a
 * confirmation appears through the Home fragment's activity, the dialog closes, the target
 * fragment receives RESULT_OK and a tracking event is sent. All responses pass through
 * mResponseCallback, which drops them once the fragment is no longer active.
 */
package pt.rocket.view.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductListingDurationRequest;
import pt.rocket.framework.requests.ListingActionsRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.HomeFragment;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.tracking.TrackingManager;

@SuppressLint("ValidFragment")
public class ReListListingDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = ReListListingDialogFragment.class.getSimpleName();
    private CustomButton mOkButton;
    private GenericObject mCurrentListingDuration;
    private ListView mContainerList;
    ArrayList<GenericObject> mListingDurations;
    /**
     * Here because we need the sku to relist the item
     */
    private String mSkuListing;
    private ArrayAdapter mGenericAdapter;

    @Override
    public void onAttach(Activity activity) {

        // Arguments must be set before the fragment is attached, with the SKU under "skuListing";
        // a missing key leaves the SKU null.
        mSkuListing = this.getArguments().getString("skuListing");

        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.relist_listing_dialog_fragment_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        if (savedInstanceState == null) {
            dialog.show();
        }

        mContainerList = (ListView) dialog.findViewById(R.id.list);
        mOkButton = (CustomButton) dialog.findViewById(R.id.ok_button);
        // OK stays disabled until a duration is tapped, so its click handler normally has a
        // selection.
        mOkButton.setEnabled(false);

        mOkButton.setOnClickListener(mOnClickListener);
        ((CustomButton) dialog.findViewById(R.id.cancel_button)).setOnClickListener(mOnClickListener);
        Bundle bundle = new Bundle();
        bundle.putString("attribute_set", "-1");
        // Durations are fetched every time the dialog is created, including after a restore.
        RequestManager.newRequest(new CreateProductListingDurationRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        return dialog;
    }

    private void setListingDurationViews() {
        // Built only after the durations arrive; until then the list has no adapter and no click
        // listener.
        mGenericAdapter = new ReListListingAdapter(getActivity().getApplicationContext(), R.layout.cancel_reason_dataset_dialog_layout_item, mListingDurations);
        mContainerList.setAdapter(mGenericAdapter);
        mContainerList.setOnItemClickListener(this);
    }

    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    protected void onSuccessEvent(BaseRequest request) {
        EventType eventType = request.getEventType();

        switch (eventType) {
            case GET_CREATE_PRODUCT_LISTING_DURATION_EVENT:
                // The response is cast through Object to a list of GenericObject. The adapter
                // shares this list, and getView also reads it directly.
                mListingDurations = (ArrayList<GenericObject>) (Object) ((CreateProductListingDurationRequest) request).getResponse();
                setListingDurationViews();
                break;
            case RELIST_LISTING:
                // The confirmation message is shown through the Home fragment's activity
                final HomeFragment fragmentByTag = (HomeFragment) getFragmentManager().findFragmentByTag(FragmentType.HOME.toString());
                fragmentByTag.getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_RE_LISTED), false);
                this.dismiss();
                // Only a caller that set a target fragment hears about the relist, and the result
                // carries no data.
                if (this.getTargetFragment() != null) {
                    this.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                trackingRelist();
                break;
            default:
                break;
        }
    }

    protected boolean onErrorEvent(BaseRequest request) {
        ErrorCode error = request.getErrorCode();
        final Toast toast;

        // Network errors, and every code other than REQUEST_ERROR, show the no-internet text. Only
        // a plain REQUEST_ERROR shows the generic text. The dialog stays open either way.
        if (error.isNetworkError() || ErrorCode.REQUEST_ERROR != error) {
            toast = Toast.makeText(getActivity(), R.string.STRING_NO_INTERNET_CONNECTION, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getActivity(), R.string.STRING_GENERIC_ERROR_TEXT, Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        return true;
    }

    protected final IResponseCallback mResponseCallback = new IResponseCallback() {

        public void onRequestComplete(BaseRequest request) {
            if (isFragmentUIActive()) {
                ReListListingDialogFragment.this.onSuccessEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }

        public void onRequestError(BaseRequest request) {
            if (isFragmentUIActive()) {
                ReListListingDialogFragment.this.onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mCurrentListingDuration = mListingDurations.get(position);
        mOkButton.setEnabled(true);
        // Redraws all rows so the check moves from the previous choice to the new one.
        mGenericAdapter.notifyDataSetChanged();
    }

    public class ReListListingAdapter extends ArrayAdapter<GenericObject> {

        public ReListListingAdapter(Context context, int resource, List<GenericObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when one is given and inflates a new row only otherwise.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.cancel_reason_dataset_dialog_layout_item, null);
            }

            final GenericObject duration = getItem(position);
            if (duration != null) {
                ((CustomTextView) view.findViewById(R.id.dialog_text)).setText(mListingDurations.get(position).getLabel());
                final ImageView imageView = (ImageView) view.findViewById(R.id.dialog_check);
                if (mCurrentListingDuration != null) {
                    // Rows are matched to the selection by id, so only the row with the chosen id
                    // shows its check.
                    imageView.setVisibility(duration.getId() == mCurrentListingDuration.getId() ? View.VISIBLE : View.GONE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("TAG", "OnClickDialogFragmentListener ");
            if (v.getId() == R.id.ok_button) {
                // Without a selection OK does nothing, and on a tap the dialog stays open until
                // the relist succeeds.
                if (mCurrentListingDuration != null) {

                    final Bundle bundle = new Bundle();
                    final ContentValues params = new ContentValues();
                    params.put("sku", mSkuListing);
                    params.put("listing_duration", mCurrentListingDuration.getName());
                    bundle.putParcelable("form_data", params);
                    bundle.putSerializable("action_type", ListingActionsRequest.ActionType.RELIST_ACTION);
                    RequestManager.newRequest(new ListingActionsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                }
            } else {
                ReListListingDialogFragment.this.dismiss();
            }
        }
    };

    private static void trackingRelist() {
        // The event is sent with an empty parameter bundle.
        Bundle params = new Bundle();

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_RELIST, params);
    }
}
