/*
 * Lets a seller attach photos to a listing being created, in a draggable four-slot grid whose
 * order follows the product's photo list. Tapping the add slot opens a bottom sheet of options,
 * each tied to an integer request code: 1 camera, 2 gallery, 4 and 5 the same with cropping, 6 and
 * 7 multi-select gallery without and with cropping, and 3 the crop screen's result.
 * onActivityResult routes each code to the camera, gallery, crop or multi-pick handlers. Those
 * handlers produce a JPEG in sPhotoFile or mLastSavedImageFile, check it against the country's
 * size and resolution limits, and upload it; onSuccessEvent then adds the photo to the model and
 * the grid. A multi-selection is handled one item at a time through multiPhotoUploadCallBack,
 * which advances after each upload or rejection.
 */
package pt.rocket.view.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.akquinet.android.androlog.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductImageUploadRequest;
import pt.rocket.framework.requests.CreateProductRemoveImageRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.activities.crop.CropActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DraggableGridView;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.createproduct.objects.PhotosItemObject;
import pt.rocket.view.fragments.dialogs.GenericListOptionsBottomSheetFragment;
import pt.rocket.view.fragments.dialogs.HintCropPhotosDialogFragment;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.AppPermissions;
import pt.rocket.view.utils.BitmapUtils;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Grid slot i shows entry i of mProductItem's photo list. The slot right after the last photo
 * holds the "+" placeholder, tagged Boolean.TRUE, and any later slots show the inactive icon.
 * Every change to the list or the grid keeps this mapping.
 */
public class CreateProductPhotosFragment extends BaseFragment {

    /**
     * The file that the current capture, crop or gallery step reads from or writes to.
     * onSaveInstanceState saves it under "current_file" and onCreate restores it, so a result that
     * arrives after the fragment is recreated still finds the file.
     */
    private static File sPhotoFile = null;
    /**
     * Holds the request code chosen in showHintCropDialogOrLaunchAction so the hint dialog's
     * buttons know what to launch. The "yes" button turns 1 into 4 and 2 into 5 before launching.
     */
    private static int sRequestCodeForAfterShowingHint;
    /**
     * Set to true by each gallery handler. processUploadAndShowNewPhoto reads it to skip the
     * 90-degree rotation for gallery images on the devices that its device check selects, and
     * clears it again in that branch.
     */
    private static boolean sFromGallery = false;

    private LayoutInflater mLayoutInflater;
    private RelativeLayout mContainerPhotos;
    private DraggableGridView mDraggableGridView;
    private ListingItem mProductItem;
    /**
     * The overlay added by addDeleteSelectorToGridViewItem is tagged with this same index, and
     * removeDelSelectorFromGridViewItm finds the overlay through that tag. Keep this value set
     * until the overlay is removed.
     */
    private int mPhotoPositionSelected = -1; //indicates photo position selected to be displayed delete selector
    /**
     * The last JPEG written to app-private storage by saveFileFromBmpInternalStorage.
     * resolutionIsOk measures it, uploadPhoto sends it, and onSuccessEvent stores it in the new
     * photo item. onSuccessEvent reads the field when the response arrives, not when the request
     * was sent.
     */
    private File mLastSavedImageFile;

    /**
     * Kept so that the option click listener can dismiss the sheet before acting on the choice.
     */
    private CustomBottomSheet mBottomSheet;

    /**
     * The tracking label set by trackAddPhotoOption and sent as "source" with each upload event.
     * Codes 6 and 7 fall to that switch's default branch, so for them it is the empty string.
     */
    private String mPhotoSource;

    /**
     * State for walking a multi-photo picker result. data is the picker Intent whose ClipData
     * lists the photos, index is the next item to process, and requestCode says whether that item
     * is cropped. While isMultiUpload() is true, the single-photo handlers call response() after
     * each upload, rejection or read failure, so the next item is processed.
     */
    private abstract class IcallBackMulptipleInsert {

        private int requestCode;
        private int index;
        private boolean mIsMultiUpload;
        private Intent data;

        /**
         * Does nothing in the base class; the multiPhotoUploadCallBack instance overrides it to
         * move to the next item.
         */
        public void response() {

        }

        /**
         * Stores the picker result so each later response() can pick the next item, starting
         * again from the first one.
         */
        public void initialize(Intent data, int requesCode) {
            // The loading indicator is shown once for the whole batch and is hidden by reset() or
            // by the upload-success and error handlers.
            getBaseActivity().showLoading(false);
            setData(data);
            setRequestCode(requesCode);
            setIndex(0);
            this.setMultiUpload(true);
        }

        /**
         * Ends a batch. It hides the loading indicator and clears the flag so the single-photo
         * handlers stop advancing. It is called when the index passes the last item, when the
         * result has no ClipData, and when the fourth grid slot has been filled.
         */
        public void reset() {
            getBaseActivity().hideLoading();
            this.setMultiUpload(false);
            setData(null);
            setRequestCode(0);
            setIndex(0);
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getIndex() {
            return index;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setData(Intent data) {
            this.data = data;
        }

        public boolean isMultiUpload() {
            return mIsMultiUpload;
        }

        public void setMultiUpload(boolean mIsMultiUpload) {
            this.mIsMultiUpload = mIsMultiUpload;
        }

    }

    /**
     * Advances and processes the next item. Example: with three photos picked, items 0, 1 and 2
     * are processed in turn; the third response() sets the index to 3, and pickMultiplePhoto sees
     * 3 >= 3 and calls reset().
     */
    private final IcallBackMulptipleInsert multiPhotoUploadCallBack = new IcallBackMulptipleInsert() {
        @Override
        public void response() {
            setIndex(getIndex() + 1);
            pickMultiplePhoto(getRequestCode(), getData());
        }
    };

    /** Callback for toggling photo delete selector */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        // A second tap on the selected photo asks whether to delete it. A tap on any other slot
        // first clears the current overlay, then either opens the add options (when the slot
        // carries the Boolean placeholder tag) or selects a filled slot. An empty slot past the
        // placeholder does nothing.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (mPhotoPositionSelected == position) {
                //remove del selection ui and etc here
                showDialogDeletePhoto();
            } else {
                if (mPhotoPositionSelected != -1) {
                    removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
                }
                // Cleared before the new choice is made, so at most one delete overlay exists at a
                // time.
                setNoPhotoSelected();
                //get if the clicked view is a add photo icon
                if ((((ImageView) mDraggableGridView.getChildAt(position)).getTag()) instanceof Boolean) {
                    showChooseCamOrGallBottomSheet();
                } else if (position < mProductItem.getPhotosItemObject().getPhotoItems().size()) {
                    // add deletion selector on top of the image
                    addDeleteSelectorToGridViewItem(position);
                    // Recorded after the overlay is added, because the delete dialog and the
                    // removal callbacks read this index.
                    mPhotoPositionSelected = position;
                }
            }
        }

    };

    /** Callback for drag and drop events */
    private final DraggableGridView.OnRearrangeListener mOnRearrangeListener = new DraggableGridView.OnRearrangeListener() {

        // Keeps the list order equal to the grid order, which delete and upload tracking rely on.
        // Example: list [A, B, C] with a move from 0 to 2 becomes [B, C] after the remove, then
        // [B, C, A] after the add at 2.
        @Override
        public void onRearrange(int oldIndex, int newIndex) {
            setNoPhotoSelected();
            // update model
            PhotosItemObject.PhotoApiItem movedPhoto = mProductItem.getPhotosItemObject()
                    .getPhotoItems().remove(oldIndex);
            mProductItem.getPhotosItemObject().getPhotoItems().add(newIndex, movedPhoto);
        }

        @Override
        public boolean isDragAndDropEnabled(int indexToCheck) {
            // Only slots that hold a photo can be dragged. The placeholder and empty slots have an
            // index equal to or above the photo count.
            return indexToCheck >= 0
                    && indexToCheck < mProductItem.getPhotosItemObject().getPhotoItems().size();
        }

        // The overlay is pinned to the selected slot's layout coordinates, so it is dropped before
        // the photos move under it.
        @Override
        public void onStartDragAndDrop(int indexPhotoSel) {
            // remove del selection ui and etc here
            removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
            setNoPhotoSelected();
        }

    };

    /** Callback for dialog, click ok or cancel to delete photo */
    private final DialogInterface.OnClickListener mOnClkListenerDialogDeletePhoto = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The same listener serves both buttons of the delete dialog, told apart by the which
            // argument.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The selected index still points at the photo here. It is cleared only after
                    // removal, or in the REMOVE_IMAGE_EVENT handlers when a server request is
                    // made.
                    final PhotosItemObject.PhotoApiItem photoItem = mProductItem.getPhotosItemObject()
                            .getPhotoItems().get(mPhotoPositionSelected);
                    // A photo with a local file is first removed on the server by the filename the
                    // upload returned; the grid and model are updated when that request finishes.
                    // Any other photo is removed from the grid and the model right away.
                    if (photoItem.isLocalFile()) {
                        getBaseActivity().showLoading(false);
                        final ContentValues values = new ContentValues();
                        values.put("filename",
                                photoItem.getPhotoApiFilename());
                        final Bundle bundle = new Bundle();
                        bundle.putParcelable("form_data", values);
                        // The response is handled by the REMOVE_IMAGE_EVENT branches of
                        // onSuccessEvent and onErrorEvent, which both remove the photo locally.
                        RequestManager
                                .newRequest(new CreateProductRemoveImageRequest())
                                .setParameters(bundle).setCallback(mResponseCallback).execute();
                    } else {
                        // The overlay is removed while mPhotoPositionSelected still matches its
                        // tag, and the model entry is removed before the selection is reset to -1.
                        removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
                        removePhotoSelFromGridViewProdItemPhoto();
                        setNoPhotoSelected();
                    }
                    break;
                // Cancel keeps the photo and only drops the overlay and the selection.
                case DialogInterface.BUTTON_NEGATIVE:
                    removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
                    setNoPhotoSelected();
                    break;
                default:
                    break;
            }
        }

    };

    /** Callback for crop hint dialog buttons */
    private final View.OnClickListener mOnClkListenerHintCropDialog = new View.OnClickListener() {

        // The hint is only shown for codes 1 and 2. "Don't crop" launches the stored code
        // unchanged, and "yes" switches it to the matching crop code first.
        @Override
        public void onClick(View view) {
            Log.d("TAG", "onClickListenerHintCropPhotosDialog ");
            boolean accepted = false;
            if (view.getId() == R.id.dont_crop) {
                accepted = false;
                launchTakeOrPickPhotoApps(sRequestCodeForAfterShowingHint);
            } else if (view.getId() == R.id.yes_crop) {
                accepted = true;
                // Example: the user chose plain camera (1) and then accepted cropping, so 4 is
                // stored and launched; camera plus crop then runs as if it had been picked from
                // the sheet.
                switch (sRequestCodeForAfterShowingHint) {
                    case 1: // Change to camera + crop
                        sRequestCodeForAfterShowingHint = 4;
                        break;
                    case 2: // Change to gallery + crop
                        sRequestCodeForAfterShowingHint = 5;
                        break;
                    default:
                        break;
                }
                launchTakeOrPickPhotoApps(sRequestCodeForAfterShowingHint);
            }
            // The tracked value is true only when the crop button was pressed.
            trackCropHintEvent(accepted);
        }

    };

    /** Callback for dialog, when click outside area or 'back' button */
    private final DialogInterface.OnCancelListener mOnCancelListenerHintCropDialog = new DialogInterface.OnCancelListener() {
        // Backing out of the hint reopens the option sheet instead of launching anything.
        @Override
        public void onCancel(DialogInterface dialog) {
            showChooseCamOrGallBottomSheet();
        }

    };

    /** Callback for bottom sheet methods to add photo */
    private final AdapterView.OnItemClickListener mOnPhotoBottomShetItmClkListener = new AdapterView.OnItemClickListener() {

        // Positions follow the order in which showChooseCamOrGallBottomSheet builds the list.
        // Positions 4 and 5 exist only from KitKat on, where that list includes them.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mBottomSheet.dismiss();

            switch (position) {
                case 0: // Take Photo Camera + crop 4
                    showHintCropDialogOrLaunchAction(4);
                    // Besides sending the tracking event, trackAddPhotoOption sets mPhotoSource,
                    // which uploadPhoto later sends.
                    trackAddPhotoOption(4);
                    break;
                case 1: // Pick photo gallery + crop 5
                    showHintCropDialogOrLaunchAction(5);
                    trackAddPhotoOption(5);

                    break;
                case 2: // Take Photo Camera app - no crop 1
                    showHintCropDialogOrLaunchAction(1);
                    trackAddPhotoOption(1);

                    break;
                case 3: // Pick photo gallery - no crop 2
                    showHintCropDialogOrLaunchAction(2);
                    trackAddPhotoOption(2);

                    break;
                case 4: // Pick multi photo gallery - no crop 6
                    showHintCropDialogOrLaunchAction(6);
                    trackAddPhotoOption(6);
                    break;
                case 5: // Pick multi photo gallery + crop 7
                    showHintCropDialogOrLaunchAction(7);
                    trackAddPhotoOption(7);
                    break;
                default:
                    break;
            }
        }

    };

    public CreateProductPhotosFragment() {
        super(Boolean.TRUE);
    }

    /**
     * Restores the pending photo file, and reads the product, whose photo list every later method
     * reads and changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBeginRequestMillis = System.currentTimeMillis();
        // A camera or crop activity may run while this fragment is destroyed, so the file it
        // writes to must be recovered here.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_file")) {
            sPhotoFile = (File) savedInstanceState.getSerializable("current_file");
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            mProductItem = (ListingItem) arguments.getParcelable("product_item_key");
        }
    }

    /**
     * Builds the grid from the product's existing photos, then adds the main-photo frame over slot
     * 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        final View view = inflater
                .inflate(R.layout.create_product_photos_fragment_layout, container, false);
        mContainerPhotos = (RelativeLayout) view.findViewById(R.id.container_photos);
        mDraggableGridView = (DraggableGridView) view.findViewById(R.id.draggablegridview);
        mDraggableGridView.setRtlMode(CustomApplication.INSTANCE.isRTL());
        // Has to run after mDraggableGridView is assigned, because it fills the grid's child views
        // and attaches the listeners.
        setupViews();
        // The frame's size and position are taken from slot 0, which only has a size after layout;
        // the method posts its work for that reason.
        addStaticMainPhotoStrokeView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setOrientationForHandsetDevices();
        //Check that the app has permission to the device storage
        AppPermissions.verifyStoragePermissions(getBaseActivity());
    }

    @Override
    public void onDestroy() {
        if (mDraggableGridView != null) {
            mDraggableGridView.cancelPendingDrag();
        }
        super.onDestroy();
    }

    /**
     * Saves the pending file so onCreate can restore it after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle before writing into it.
        if (outState == null) {
            outState = new Bundle();
        }
        if (sPhotoFile != null) {
            outState.putSerializable("current_file", sPhotoFile);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only RESULT_OK is handled; cancelled results are logged.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A null Intent is accepted only for codes 1 and 4, because the camera writes to the
            // file passed as EXTRA_OUTPUT and stored in sPhotoFile. For any other code, including
            // the crop's 3, a null Intent is only logged.
            if ((data == null
                    && (requestCode == 1 || requestCode == 4))
                    || (data != null)) {
                switch (requestCode) {
                    case 1: // Take photo camera app
                        // The captured file is read 300 ms later on the main looper instead of at
                        // once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "PHOTO camera app created file here: "
                                        + sPhotoFile);
                                processUploadAndShowNewPhoto(requestCode);
                            }
                        }, 300);
                        break;
                    case 2: // Pick photo gallery
                        pickSinglePhoto(requestCode, data);
                        break;
                    case 4: // Take photo camera app + crop
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "PHOTO camera app created file here: "
                                        + sPhotoFile);
                                // Crops the file the camera wrote to sPhotoFile.
                                // startCameraAppToCropPhoto reads the path first, then points
                                // sPhotoFile at a new file for the crop output.
                                startCameraAppToCropPhoto(sPhotoFile.getAbsolutePath());
                            }
                        }, 300);
                        break;
                    case 5: // Pick photo gallery + crop
                        // Gallery plus crop: pickPhotoCrop resolves the picked Uri to a file and
                        // starts the crop, whose result comes back as code 3.
                        pickPhotoCrop(data, requestCode);
                        break;
                    // The crop screen wrote to the sPhotoFile set by startCameraAppToCropPhoto;
                    // that file goes through the usual size and resolution checks before upload.
                    case 3:
                        // Crop result saved to file
                        processUploadAndShowNewPhoto(requestCode);
                        break;
                    case 6: // Pick multiple photos gallery
                        // initialize() must run before pickMultiplePhoto, so that the index starts
                        // at 0 and isMultiUpload() is true for the handlers that follow.
                        multiPhotoUploadCallBack.initialize(data, requestCode);
                        pickMultiplePhoto(requestCode, data);
                        break;
                    case 7: // Pick multiple photos gallery + crop
                        multiPhotoUploadCallBack.initialize(data, requestCode);
                        pickMultiplePhoto(requestCode, data);
                        break;
                    default:
                        break;
                }
            } else {
                Log.e(TAG, "onActivityResult data is null!!");
            }
        } else {
            Log.e(TAG, "onActivityResult action canceled");
        }
    }

    /**
     * Multi-select uses ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE, so the result carries
     * ClipData. Single select uses ACTION_PICK on the external images collection.
     */
    private void choosePhotoUsingGallery(int requestCode, boolean pickMultiple) {
        final PackageManager packageManager = getBaseActivity().getApplicationContext()
                .getPackageManager();
        // Create the Intent for Image Gallery.
        Intent photoPickerIntent;
        if (pickMultiple) {
            photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // If no app can handle the Intent, a message is shown and nothing is launched.
        if (photoPickerIntent.resolveActivity(packageManager) != null) {
            // The camera and crop launchers set this flag the same way before starting an
            // activity.
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            // Started from the parent fragment, with the request code that onActivityResult
            // switches on.
            getParentFragment().startActivityForResult(photoPickerIntent, requestCode);
        } else {
            getBaseActivity()
                    .displayInformationMessage(
                            getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_GALLERY_APP),
                            true);
        }
    }

    /**
     * Handles code 5. The picked Uri is resolved to a file path. Uris that contain the first host
     * substring are loaded through the image loader, those that contain the second are decoded
     * from the stream, and the rest are scaled up, rewritten as a temp JPEG and cropped. When no
     * path can be resolved, the Uri goes to picturesFromNewGoogleGallery.
     */
    private void pickPhotoCrop(Intent data, int requestCode) {
        sFromGallery = true;
        // An Intent without a Uri is ignored.
        if (data.getData() != null) {
            Uri imageUri = data.getData();
            final String imagePath = queryImagePath(imageUri);
            final String contentURI = imageUri.toString();

            if (imagePath != null) {
                if (contentURI.contains("googleusercontent.com")) {
                    pickPhotoFromGallery(imagePath, requestCode);
                } else if (contentURI.contains("com.google.android.")) {
                    pickPhotoFromAppGallery(imageUri, requestCode);
                } else {
                    // Runs 300 ms later on the main looper, like the camera result.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "PHOTO gallery returned following path: "
                                    + imagePath);
                            // With a Uri and no bitmap, resolutionIsOk decodes the image, writes
                            // it to mLastSavedImageFile, and shows the minimum-resolution message
                            // when it fails.
                            if (resolutionIsOk(contentURI, null, false)) {
                                FileOutputStream outputStream = null;
                                try {
                                    // scaleImageToMinSize() with no argument decodes sPhotoFile,
                                    // so the picked path must be stored there first.
                                    setPhotoFile(new File(imagePath));
                                    Bitmap scaledImage = scaleImageToMinSize();
                                    File file = createTempImageFile();
                                    outputStream = new FileOutputStream(file);
                                    // The crop starts only when the JPEG (quality 75) was written;
                                    // sPhotoFile then points at that temp copy instead of the
                                    // original.
                                    if (scaledImage.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)) {
                                        setPhotoFile(file);
                                        startCameraAppToCropPhoto(file.getAbsolutePath());
                                    }
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    closeQuietly(outputStream);
                                }
                            }
                        }
                    }, 300);
                }
            } else {
                // Always passes the gallery crop code 5, so picturesFromNewGoogleGallery takes its
                // crop branch.
                picturesFromNewGoogleGallery(5, contentURI);
            }
        }
    }

    /**
     * Handles only the item at the callback's current index. The next item is started by
     * response(), which the upload, rejection and failure handlers call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void pickMultiplePhoto(int requestCode, Intent data) {
        // Marks the source as gallery for processUploadAndShowNewPhoto's rotation check.
        sFromGallery = true;
        // Without ClipData, the batch is ended and the Intent's single Uri is handled as a
        // one-photo pick.
        ClipData clipData = data.getClipData();
        if (clipData != null) {

            // The end of the selection: the index has passed the last item.
            if (multiPhotoUploadCallBack.getIndex() >= clipData.getItemCount()) {
                multiPhotoUploadCallBack.reset();
                return;
            }

            Uri imageUri = clipData.getItemAt(multiPhotoUploadCallBack.getIndex()).getUri();

            final String imagePath = queryImagePath(imageUri);
            final String contentURIString = imageUri.toString();

            // The same routing as the single pick. The loader and stream paths honour crop codes 5
            // and 7 themselves.
            if (imagePath != null) {
                if (contentURIString.contains("googleusercontent.com")) {
                    pickPhotoFromGallery(imagePath, requestCode);
                } else if (contentURIString.contains("com.google.android.")) {
                    pickPhotoFromAppGallery(imageUri, requestCode);
                } else {
                    // The file is used where it lies and goes straight to the size and resolution
                    // checks and the upload.
                    setPhotoFile(new File(imagePath));
                    processUploadAndShowNewPhoto(requestCode);
                }
            } else {
                picturesFromNewGoogleGallery(requestCode, contentURIString);
            }

        } else {
            multiPhotoUploadCallBack.reset();
            pickSinglePhoto(requestCode, data);
        }
    }

    /**
     * The file path the media provider gives for a picked image, or null when the query returns no
     * cursor, no row or no path column (e.g. for a file:// Uri).
     */
    private String queryImagePath(Uri imageUri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getBaseActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
        String imagePath = null;
        // A null cursor leaves the path null. moveToFirst() fails on an empty result, and
        // getColumnIndex returns -1 for a missing column.
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex >= 0) {
                imagePath = cursor.getString(columnIndex);
            }
            // Closed on every path that got a cursor.
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Handles code 2, and a multi-pick result that has no ClipData. It uses the same Uri routing
     * as pickPhotoCrop, but never crops.
     */
    private void pickSinglePhoto(int requestCode, Intent data) {
        sFromGallery = true;
        if (data.getData() != null) {
            Uri imageUri = data.getData();
            String imagePath = queryImagePath(imageUri);
            final String contentURIString = imageUri.toString();

            // A null path means the provider gave no file column, so the image is read through its
            // content Uri in picturesFromNewGoogleGallery.
            if (imagePath != null) {
                if (contentURIString.contains("googleusercontent.com")) {
                    pickPhotoFromGallery(imagePath, requestCode);
                } else if (contentURIString.contains("com.google.android.")) {
                    pickPhotoFromAppGallery(imageUri, requestCode);
                } else {
                    setPhotoFile(new File(imagePath));
                    processUploadAndShowNewPhoto(requestCode);
                }
            } else {
                picturesFromNewGoogleGallery(requestCode, contentURIString);
            }
        }
    }

    /**
     * After 300 ms, decodes the Uri through the content resolver and scales it up. It writes a
     * JPEG to a new public temp file, then crops it (codes 5 and 7, if the resolution passes) or
     * uploads it. A null bitmap from getImageBitmap makes compress throw, and that case ends in
     * showPhotoNotAccessible like any other exception.
     */
    private void pickPhotoFromAppGallery(final Uri pickedImage, final int requestCode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                try {
                    Bitmap scaledImage = getImageBitmap(getBaseActivity().getApplicationContext(),
                            pickedImage);
                    // Briefly holds the Uri's path; it is replaced by the temp file once the JPEG
                    // is written.
                    setPhotoFile(new File(pickedImage.getPath()));
                    File file = createTempImageFile();
                    outputStream = new FileOutputStream(file);
                    boolean result = scaledImage.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);

                    // Crop applies only to the single (5) and multi (7) crop codes.
                    boolean crop = requestCode == 5 || requestCode == 7;

                    if (result) {
                        setPhotoFile(file);
                        if (crop) {
                            // Passing the bitmap makes resolutionIsOk write it to
                            // mLastSavedImageFile and measure that file.
                            if (resolutionIsOk(null, scaledImage, false)) {
                                startCameraAppToCropPhoto(file.getAbsolutePath());
                            } else {
                                // A rejected item in a batch moves on to the next one; outside a
                                // batch, only the resolution message remains.
                                if (multiPhotoUploadCallBack.isMultiUpload()) {
                                    multiPhotoUploadCallBack.response();
                                }
                            }
                        } else {
                            processUploadAndShowNewPhoto(requestCode);
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    showPhotoNotAccessible();
                } finally {
                    closeQuietly(outputStream);
                }

            }
        }, 300);
    }

    /**
     * Loads the image by path through RocketImageLoader; the file is written in the success
     * callback. For crop codes the bitmap is checked for resolution and scaled up before
     * compressing, and for the other codes it is compressed as loaded.
     */
    private void pickPhotoFromGallery(String imagePath, final int requestCode) {
        final RocketImageLoader imageLoader = RocketImageLoader.getInstance();
        imageLoader.preload(imagePath, new RocketImageLoader.RocketImageLoaderListener() {
            @Override
            public void onLoadedSuccess(Bitmap bitmap) {
                try {
                    File file = createTempImageFile();
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // Codes 5 and 7 go to the crop screen instead of straight to upload.
                    boolean crop = requestCode == 5 || requestCode == 7;
                    boolean result;
                    if (crop) {
                        if (resolutionIsOk(null, bitmap, false)) {
                            result = scaleImageToMinSize(bitmap).compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                        } else {
                            // A failed check leaves result false, so no file is set and no crop
                            // starts.
                            result = false;
                            if (multiPhotoUploadCallBack.isMultiUpload()) {
                                multiPhotoUploadCallBack.response();
                            }
                        }
                    } else {
                        // Quality 75 JPEG of the loaded bitmap, unscaled.
                        result = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                    }
                    if (result) {
                        setPhotoFile(file);
                        if (crop) {
                            startCameraAppToCropPhoto(file.getAbsolutePath());
                        } else {
                            processUploadAndShowNewPhoto(requestCode);
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadedError() {

            }

            @Override
            public void onLoadedCancel(String source) {

            }
        });
    }

    /**
     * For new google gallery, we extract the bitmap directly from the content URI
     *
     * @param requestCode initial requestCode
     * @param contentURI  image contentUri
     */
    private void picturesFromNewGoogleGallery(final int requestCode, final String contentURI) {
        //New Google Gallery gives a URI instead of a RealPath
        if (contentURI != null) {
            // The bitmap is decoded subsampled toward the grid's square dimension, then scaled up
            // to the country's biggest image size.
            Bitmap scaledImage = null;
            int imageSizeMax = getResources().getDimensionPixelSize(
                    R.dimen.create_product_fragment_image_square_size);
            // Validation for functional tests that the asset file is only
            // available to test.
            if (CustomApplication.INSTANCE.isFunctionalTests()) {
                // Functional-test runs decode a bundled drawable instead of the Uri.
                scaledImage = BitmapUtils.decodeSampleBitmapFromResource(getBaseActivity(),
                        R.drawable.test_asset, imageSizeMax, imageSizeMax);
            } else {
                scaledImage = BitmapUtils.decodeSampleBitmapFromStream(
                        getBaseActivity(), contentURI, imageSizeMax, imageSizeMax);
            }
            scaledImage = scaleImageToMinSize(scaledImage);
            // Stored in sPhotoFile so the crop branch can pass its path to the crop screen.
            sPhotoFile = saveFileFromBmpInternalStorage(scaledImage);
            // Crop codes check the resolution after 300 ms and then crop. A rejected batch item
            // advances instead.
            if (requestCode == 5 || requestCode == 7) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resolutionIsOk(contentURI, null, false)) {
                            startCameraAppToCropPhoto(sPhotoFile.getAbsolutePath());
                        } else {
                            if (multiPhotoUploadCallBack.isMultiUpload()) {
                                multiPhotoUploadCallBack.response();
                            }
                        }

                    }
                }, 300);

            } else {
                // Without crop, the bitmap is written to another private file, and it is that file
                // which is checked and uploaded.
                mLastSavedImageFile = saveFileFromBmpInternalStorage(scaledImage);
                // Example: if the country allows 2,000,000 bytes and the JPEG is 2,400,000, the
                // limit is shown in readable form, no upload happens, and a batch moves on.
                if (mLastSavedImageFile.length() > CustomApplication.INSTANCE.getCountry()
                        .getImageUploadSizeInBytes()) {
                    getBaseActivity().displayInformationMessage(
                            getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE,
                                    TextUtils.humanReadableByteCount(
                                            CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(),
                                            true)), true);
                    if (multiPhotoUploadCallBack.isMultiUpload()) {
                        multiPhotoUploadCallBack.response();
                    }
                } else if (!resolutionIsOk(contentURI, null, true)) {
                    if (multiPhotoUploadCallBack.isMultiUpload()) {
                        multiPhotoUploadCallBack.response();
                    }
                } else {
                    uploadPhoto(mLastSavedImageFile);
                }
            }
        } else {
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
        }
    }

    /**
     * Decodes the Uri when no bitmap is given. Unless fileAlreadySaved is true, it writes the
     * bitmap to a new private file in mLastSavedImageFile, then measures that file against the
     * country's product resolution. Example: with a minimum of 800x800, a 1200x700 image fails on
     * height, and the message quotes the minimum height.
     */
    private boolean resolutionIsOk(final String contentURI, Bitmap bitmap, boolean fileAlreadySaved) {
        boolean isValid;
        int imageSizeMax = getResources().getDimensionPixelSize(
                R.dimen.create_product_fragment_image_square_size);

        if (bitmap == null) {
            bitmap = BitmapUtils.decodeSampleBitmapFromStream(getBaseActivity(),
                    contentURI, imageSizeMax, imageSizeMax);
        }
        // Callers pass true when mLastSavedImageFile already holds the file that will be uploaded,
        // so it is measured as it is.
        if (!fileAlreadySaved) {
            mLastSavedImageFile = saveFileFromBmpInternalStorage(bitmap);

        }
        // Both sides must reach the minimum; one short side is enough to reject the image.
        isValid = !(BitmapUtils.getPictureWidth(mLastSavedImageFile) < CustomApplication.INSTANCE.getCountry().getProductResolution().getWidth() || BitmapUtils.getPictureHeight(mLastSavedImageFile) < CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight());

        if (!isValid) {
            // Info msg uses the minimum resolution set for the country
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_PRODUCT_PHOTOS_MIN_RESOLUTION,
                            CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight()), true);
        }
        return isValid;
    }

    /**
     * Puts the placeholder in slot 0, then fills the slots from the model in order. Local files
     * are decoded and remote photos are loaded by URL. Each addNewPhotoToGridView moves the
     * placeholder one slot on. Also called again when a remote photo fails to load, to rebuild the
     * grid.
     */
    private void setupViews() {
        setPhotoPlaceHolderToGridView(0);
        int imageSizeMax = getResources().getDimensionPixelSize(
                R.dimen.create_product_fragment_image_square_size);

        if (mProductItem != null) {
            ArrayList<PhotosItemObject.PhotoApiItem> photoItems = mProductItem.getPhotosItemObject().getPhotoItems();
            for (int pos = 0; pos < photoItems.size(); pos++) {
                Bitmap bm = null;
                String url = null;
                // A photo with a local file is decoded from disk; otherwise its listing URL is
                // loaded.
                if (photoItems.get(pos).isLocalFile()) {
                    bm = BitmapUtils.decodeSampledBitmapFromFile(
                            photoItems.get(pos).getPhotoLocalFile(), imageSizeMax, imageSizeMax);
                } else {
                    url = photoItems.get(pos).getImageListing();
                }
                addNewPhotoToGridView(bm, url, pos);
            }
        }

        // The listeners are set on every rebuild; setting them again replaces the earlier ones.
        mDraggableGridView.setOnItemClickListener(mOnItemClickListener);
        mDraggableGridView.setOnRearrangeListener(mOnRearrangeListener);
    }

    /**
     * Clears all four placeholder tags, greys out the slots after positionChd, and marks
     * positionChd as the "+" slot with a Boolean tag. Slots before it are left alone. Example:
     * positionChd 2 gives "+" in slot 2 and the inactive icon in slot 3. A value of 4 means all
     * slots are full and no "+" is shown.
     */
    private void setPhotoPlaceHolderToGridView(int positionChd) {
        // Assumes the grid has at least four ImageView children.
        for (int pos = 0; pos < 4; pos++) {
            ((ImageView) mDraggableGridView.getChildAt(pos)).setTag(null);
        }
        // roll up gridview photo ic_add_active/invisible to next photo......
        // position
        for (int pos = positionChd + 1; pos < 4; pos++) {
            ((ImageView) mDraggableGridView.getChildAt(pos))
                    .setImageResource(R.drawable.ic_add_inactive);
        }
        // + add photo to "next photo position"
        if (positionChd < 4) {
            // The Boolean tag is what onItemClick checks to tell the add slot from a photo.
            ImageView chdPosIv = ((ImageView) mDraggableGridView.getChildAt(positionChd));
            chdPosIv.setImageResource(R.drawable.ic_add);
            chdPosIv.setScaleType(ImageView.ScaleType.CENTER);
            chdPosIv.setTag(Boolean.TRUE);
        }
    }

    /**
     * Builds the capture options as a list in a bottom sheet. Each item's id matches its position,
     * and mOnPhotoBottomShetItmClkListener maps that position to a request code.
     */
    private void showChooseCamOrGallBottomSheet() {
        GenericListOptionsBottomSheetFragment bottomSheetFragment = new GenericListOptionsBottomSheetFragment();
        bottomSheetFragment.setOnItemClickListener(mOnPhotoBottomShetItmClkListener);
        Bundle args = new Bundle();

        //Create the list of objects
        //The order matches the positions handled in the callback 'mOnPhotoBottomShetItmClkListener'
        ArrayList<GenericObject> photoOptions = new ArrayList<>();
        // Positions 0 to 3 map to codes 4, 5, 1 and 2.
        photoOptions.add(new GenericObject("0", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE_AND_CROP)));
        photoOptions.add(new GenericObject("1", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH_AND_CROP)));
        photoOptions.add(new GenericObject("2", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE)));
        photoOptions.add(new GenericObject("3", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH)));
        // The multi-select items (codes 6 and 7) rely on ACTION_OPEN_DOCUMENT, which exists from
        // KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            photoOptions.add(new GenericObject("4", getString(R.string.STRING_PRODUCT_MULTIPLE_PHOTOS_ATTACH)));
            photoOptions.add(new GenericObject("5", getString(R.string.STRING_PRODUCT_MULTIPLE_PHOTOS_ATTACH_AND_CROP)));
        }
        args.putParcelableArrayList("items_key", photoOptions);

        bottomSheetFragment.setArguments(args);
        mBottomSheet = CustomBottomSheet.newInstance(getBaseActivity());
        mBottomSheet.setFragmentContent(bottomSheetFragment);

        mBottomSheet.show(getBaseActivity().getSupportFragmentManager(), "select_cam_or_gallery");
    }

    /**
     * @param requestCode request code the photo was obtained with
     */
    private void processUploadAndShowNewPhoto(final int requestCode) {
        InputStream is = null;
        // Opening a stream on sPhotoFile fails early when the file is missing; the catch then
        // reports it and advances a batch.
        try {
            is = getBaseActivity().getContentResolver().openInputStream(
                    Uri.fromFile(sPhotoFile));

            Bitmap scaledImage = null;
            // Camera and plain gallery photos are decoded subsampled to the country's biggest
            // image size. Other codes decode the stream at full size.
            if (requestCode == 1 || requestCode == 2) {
                int imageNextScaleMax = CustomApplication.INSTANCE.getCountry()
                        .getResolutionBiggestProductImage();

                Bitmap decodedBitmap = BitmapUtils.decodeSampledBitmapFromStream(getBaseActivity(), sPhotoFile, imageNextScaleMax, imageNextScaleMax);

                //rotate camera image on Galaxy S3/S4/S6 devices
                if (getBaseActivity().isGalaxyS3S4S6()) {
                    // Camera photos are rotated 90 degrees on the devices the check selects. The
                    // else branch also clears sFromGallery for the next capture.
                    if (!sFromGallery && decodedBitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        Bitmap rotated = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
                        scaledImage = rotated;
                    } else {
                        sFromGallery = false;
                        scaledImage = decodedBitmap;
                    }
                } else {
                    scaledImage = decodedBitmap;
                }
            } else {
                // Crop results and multi-picks decode the opened stream as it is.
                scaledImage = BitmapFactory.decodeStream(is);
            }


            // Written to app-private storage at quality 50, then checked in order: byte size, then
            // resolution of that same file, then upload.
            mLastSavedImageFile = saveFileFromBmpInternalStorage(scaledImage);
            // An oversized file is never uploaded; the limit is shown and a batch moves on.
            if (mLastSavedImageFile.length() > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE,
                                TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry()
                                        .getImageUploadSizeInBytes(), true)), true);
                if (multiPhotoUploadCallBack.isMultiUpload()) {
                    multiPhotoUploadCallBack.response();
                }
            } else if (!resolutionIsOk(null, scaledImage, true)) {
                if (multiPhotoUploadCallBack.isMultiUpload()) {
                    // response() moves on to the next selected photo
                    multiPhotoUploadCallBack.response();
                }
            } else {
                uploadPhoto(mLastSavedImageFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showPhotoNotAccessible();
        } finally {
            closeQuietly(is);
        }
    }

    /** Tells that a picked photo can't be read and, in a multi-upload, moves on to the next one. */
    private void showPhotoNotAccessible() {
        // The message is shown only while the fragment UI is active, but the batch advances either
        // way.
        if (isFragmentUIActive())
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
        if (multiPhotoUploadCallBack.isMultiUpload()) {
            multiPhotoUploadCallBack.response();
        }
    }

    /**
     * Sends the tracking event for the new photo, shows loading, and starts the upload of the
     * given file. The outcome arrives in onSuccessEvent as UPLOAD_IMAGE_EVENT.
     */
    private void uploadPhoto(File imageFileToBeUploaded) {
        // tracking
        final Bundle params = new Bundle();
        params.putString("category", "Listing");
        params.putString("action", "photographsAdded");
        if (CustomApplication.CUSTOMER != null) {
            params.putString("label", CustomApplication.CUSTOMER.getIdAsString());
        }
        if (mProductItem.getCategory() != null) {
            params.putString("listing_category", mProductItem.getCategory().getName());
            if (mProductItem.getCategory().getParent() != null) {
                params.putString("listing_category_parent", mProductItem.getCategory().getParent().getName());
            }
        }
        if (!android.text.TextUtils.isEmpty(mProductItem.getName())) {
            params.putString("transaction_item_name", mProductItem.getName());
        }
        if (mProductItem.getType() != null) {
            params.putString("transaction_item_type", mProductItem.getType().getName());
        }
        // The photo number is the count before this upload plus one. Example: two photos already
        // listed gives "3".
        params.putString("transaction_item_photo", String.valueOf(mProductItem.getPhotosItemObject()
                .getPhotoItems().size() + 1));

        params.putString("numberOfPictures", String.valueOf(mProductItem.getPhotosItemObject().getPhotoItems().size() + 1));
        params.putString("source", mPhotoSource);

        // Tracking fields that are null or empty on the product are left out, not sent empty.
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PHOTO, params);
        // << end of tracking
        mContainerPhotos.postDelayed(new Runnable() {
            public void run() {
                getBaseActivity().showLoading(false);
            }
        }, 200);

        // The upload request gets the file's absolute path under "image" inside "form_data".
        final ContentValues values = new ContentValues();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("form_data", values);
        values.put("image",
                imageFileToBeUploaded.getAbsolutePath());
        // Shares mResponseCallback with the remove request; the two are told apart by event type
        // in the result handlers.
        RequestManager
                .newRequest(new CreateProductImageUploadRequest())
                .setParameters(bundle)
                .setCallback(mResponseCallback).execute();
    }

    /**
     * Names the file JPG_yyyyMMdd_HHmmss.jpg from the current time and writes it to app-private
     * storage through saveFile.
     */
    private File saveFileFromBmpInternalStorage(Bitmap savedImage) {

        String uniqueFileName = createUniqueFilename(true);
        return saveFile(getBaseActivity(), savedImage, uniqueFileName);
    }

    /**
     * Creates a temp file and passes its Uri as EXTRA_OUTPUT, so the camera writes the full photo
     * there. This is why onActivityResult accepts a null Intent for codes 1 and 4.
     */
    private void takePhotoUsingNativeCameraApp(int requestCode) {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app resolves, only a message is shown.
        if (cameraIntent.resolveActivity(getBaseActivity().getApplicationContext()
                .getPackageManager()) != null) {
            try {
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);

                //Set file for image capture
                File result = createTempImageFile();
                // Stored before launching, so the result handler and a recreated fragment know
                // where the photo is.
                setPhotoFile(result);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
                getParentFragment().startActivityForResult(cameraIntent, requestCode);
            } catch (Exception e) {
                // On failure (for example, the temp file cannot be created) the flag is cleared
                // again and the storage message is shown.
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
                e.printStackTrace();
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_PRODUCT_PHOTOS_NO_SDCARD), true);
            }
        } else {
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_CAMERA_APP), true);
        }
    }

    /**
     * Launches the in-app CropActivity on the file at path, asking for a square 1:1 crop sized to
     * the country's biggest product image. The output goes to a new temp file, and the result
     * comes back as request code 3.
     */
    private void startCameraAppToCropPhoto(String path) {
        int imageNextScaleMax = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();

        // The input path is taken before sPhotoFile is replaced, so callers can pass sPhotoFile's
        // own path.
        File inputFile = new File(path);
        Intent i = new Intent(getActivity(), CropActivity.class);
        i.setDataAndType(Uri.fromFile(inputFile), "image/*");
        i.putExtra("crop", "true");
        i.putExtra("scale", true);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", imageNextScaleMax);
        i.putExtra("outputY", imageNextScaleMax);
        try {
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);

            // Set a new image file for the crop result
            File result = createTempImageFile();
            // From here on sPhotoFile names the crop output, which case 3 of onActivityResult
            // reads.
            setPhotoFile(result);

            Log.d(TAG, "Camera  app going to crop to: "
                    + imageNextScaleMax
                    + ", the following image file path: " + sPhotoFile);
            i.putExtra("return-data", false);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
            // The fixed code 3 is what routes the crop result to processUploadAndShowNewPhoto.
            getParentFragment().startActivityForResult(i, 3);
        } catch (Exception e) {
            e.printStackTrace();
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
        }
    }

    /**
     * Shows the given bitmap in slot positionChd, or loads the URL into it at catalog size. In
     * both cases the placeholder then moves to the next slot.
     */
    private void addNewPhotoToGridView(Bitmap bitmapIn, final String url, int positionChd) {
        final ImageView pv = ((ImageView) mDraggableGridView.getChildAt(positionChd));
        if (pv != null) {
            pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A local bitmap takes precedence; the URL is used only when no bitmap was given.
            if (bitmapIn != null) {
                pv.setImageBitmap(bitmapIn);
            } else {
                if (url != null) {
                    RocketImageLoader.getInstance().loadImage(
                            ImageResolutionHelper.getCompleteImageUrlForId(url, "img_catalog"), pv, false,
                            new RocketImageLoader.RocketImageLoaderListener() {
                                @Override
                                public void onLoadedSuccess(Bitmap bitmap) {
                                    pv.setVisibility(View.VISIBLE);
                                    pv.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onLoadedError() {
                                    // On a failed load, every model photo whose listing URL
                                    // matches (ignoring case) is removed, a message is shown, and
                                    // the grid is rebuilt.
                                    Log.i("URL", " URL THAT FAILED " + url);
                                    // drop the photos that could not be loaded and rebuild the grid
                                    Iterator<PhotosItemObject.PhotoApiItem> iterator = mProductItem.getPhotosItemObject()
                                            .getPhotoItems().iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().getImageListing().equalsIgnoreCase(url)) {
                                            iterator.remove();
                                        }
                                    }
                                    getBaseActivity().displayInformationMessage(
                                            getString(R.string.STRING_IMAGES_NOT_FOUND), true);
                                    // The rebuild renumbers the slots, so the remaining photos
                                    // close the gap.
                                    setupViews();
                                }

                                @Override
                                public void onLoadedCancel(String source) {

                                }
                            });
                }
            }
        }
        // Runs even when the slot view is missing, so the placeholder still moves on.
        setPhotoPlaceHolderToGridView(positionChd + 1);
    }

    /**
     * Lays a frame over slot 0 that marks the main photo. It copies that slot's size and position
     * into the container.
     */
    private void addStaticMainPhotoStrokeView() {
        // Posted so slot 0 has been laid out and reports real sizes and offsets.
        mDraggableGridView.post(new Runnable() {
            @Override
            public void run() {
                View staticPhotoView = mDraggableGridView.getChildAt(0);
                RelativeLayout.LayoutParams layoutParams = null;
                View mainPhotoOverlay = mLayoutInflater.inflate(
                        R.layout.create_product_photos_item_grid_main_layout, mContainerPhotos, false);
                ImageView mainPhotoImage = (ImageView) mainPhotoOverlay.findViewById(R.id.main_photo);
                // The frame image matches slot 0's measured size; the margins below place it over
                // the slot.
                mainPhotoImage.getLayoutParams().width = staticPhotoView.getWidth();
                mainPhotoImage.getLayoutParams().height = staticPhotoView.getHeight();
                layoutParams = (RelativeLayout.LayoutParams) mainPhotoOverlay.getLayoutParams();
                layoutParams.leftMargin = staticPhotoView.getLeft();
                layoutParams.topMargin = staticPhotoView.getTop();
                layoutParams.width = staticPhotoView.getWidth();
                // In right-to-left layouts on API 17 and above, the frame is also aligned to the
                // parent's end edge.
                if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//From API version 17 can use alignParentEnd
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                }

                mContainerPhotos.addView(mainPhotoOverlay, layoutParams);
            }
        });
    }

    /**
     * Lays the delete overlay over the tapped slot, using the same sizing as the main-photo frame.
     */
    private void addDeleteSelectorToGridViewItem(int position) {
        ImageView photoSelView = ((ImageView) mDraggableGridView.getChildAt(position));
        RelativeLayout.LayoutParams layoutParams = null;
        View viewDeleteLay =null;
        // Slots with no drawable get no overlay.
        if (photoSelView.getDrawable() != null) {
            viewDeleteLay = mLayoutInflater.inflate(R.layout.create_product_photos_item_delete_layout,
                    mContainerPhotos, false);
            ImageView ivDeleteLay = (ImageView) viewDeleteLay.findViewById(R.id.photo);
            ivDeleteLay.getLayoutParams().width = photoSelView.getWidth();
            ivDeleteLay.getLayoutParams().height = photoSelView.getHeight();
            layoutParams = (RelativeLayout.LayoutParams) viewDeleteLay.getLayoutParams();
            layoutParams.leftMargin = photoSelView.getLeft();
            layoutParams.topMargin = photoSelView.getTop();
            layoutParams.width = photoSelView.getWidth();
            layoutParams.height = photoSelView.getHeight();
            if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//From API version 17 can use alignParentEnd
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            // The int is boxed to an Integer tag; findViewWithTag compares with equals, so the
            // same index finds this overlay again.
            viewDeleteLay.setTag(position);

            mContainerPhotos.addView(viewDeleteLay, layoutParams);
        }
    }

    /**
     * Looks up the overlay by the Integer tag set in addDeleteSelectorToGridViewItem.
     */
    private void removeDelSelectorFromGridViewItm(Integer positionToBeRem) {
        mContainerPhotos.removeView(mContainerPhotos.findViewWithTag(positionToBeRem));
    }

    /**
     * Both buttons use mOnClkListenerDialogDeletePhoto, which acts on mPhotoPositionSelected.
     */
    private void showDialogDeletePhoto() {
        new AlertDialog.Builder(getBaseActivity())
                .setMessage(R.string.STRING_PRODUCT_PHOTOS_DELETE_PHOTO)
                .setPositiveButton(R.string.STRING_OK, mOnClkListenerDialogDeletePhoto)
                .setNegativeButton(R.string.STRING_CANCEL, mOnClkListenerDialogDeletePhoto)
                .create().show();
    }

    /**
     * Needs mPhotoPositionSelected to hold a valid index, so callers clear the selection only
     * afterwards. Example: with three photos and index 0 removed, slots 0 and 1 take the images of
     * slots 1 and 2, the list drops to two, and "+" moves to slot 2.
     */
    private void removePhotoSelFromGridViewProdItemPhoto() {
        // The grid is shifted before the model entry is removed, both using the same index.
        shiftLeftGridViewImages(mPhotoPositionSelected);

        mProductItem.getPhotosItemObject().getPhotoItems().remove(mPhotoPositionSelected);
        final int posToCheck = mProductItem.getPhotosItemObject().getPhotoItems().size();
        // The new photo count is the slot for the "+" placeholder; it also overwrites the image
        // shifted into that slot.
        setPhotoPlaceHolderToGridView(posToCheck);
    }

    /** shifts the grid images one position to the left, starting at posSelected */
    private void shiftLeftGridViewImages(int posSelected) {
        // The loop stops at 3 because the last pair compared is slots 2 and 3.
        for (int pos = posSelected; pos < 3; pos++) {
            ImageView lefPosIv = ((ImageView) mDraggableGridView.getChildAt(pos));
            ImageView rightPosIv = ((ImageView) mDraggableGridView.getChildAt(pos + 1));
            if (lefPosIv != null && rightPosIv != null) {
                lefPosIv.setImageDrawable((rightPosIv.getDrawable()));
            }
        }
    }

    /**
     * Sends the chosen capture option for tracking and stores its label in mPhotoSource. Only
     * codes 4 and 5 count as choosing to crop.
     */
    private void trackAddPhotoOption(int requestCode) {
        Bundle params;
        // The label is the number the next photo would get. Example: with one photo present it is
        // 2.
        final int photoNumber = mProductItem.getPhotosItemObject().getPhotoItems().size() + 1;
        String action;
        params = new Bundle();
        params.putString("category", "photoUpload");

        boolean crop = false;

        switch (requestCode) {
            case 4:
                action = getString(R.string.ga_photo_camera_crop);
                crop = true;
                break;
            case 5:
                action = getString(R.string.ga_photo_gallery_crop);
                crop = true;
                break;
            case 1:
                action = getString(R.string.ga_photo_camera);
                break;
            case 2:
                action = getString(R.string.ga_photo_gallery);
                break;
            // Multi-select codes 6 and 7 get an empty action.
            default:
                action = "";
                break;
        }

        // Sent later as "source" in uploadPhoto's event.
        mPhotoSource = action;

        params.putString("action", action);
        params.putString("label", String.valueOf(photoNumber));
        // send the tracking user add photo option
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PHOTO_CROP_OPTION, params);
        trackCropHintEvent(crop);
    }

    /**
     * Timestamp name with one-second precision. The extension is optional because
     * createTempImageFile appends its own ".jpg" suffix.
     */
    private String createUniqueFilename(boolean appendJpgExtension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "JPG_" + timeStamp + (appendJpgExtension ? ".jpg" : "");
    }

    /**
     * Creates a uniquely named .jpg file in the public Pictures directory, creating that directory
     * first if it is missing.
     */
    private File createTempImageFile() throws IOException {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            boolean result = mediaStorageDir.mkdirs();
            Log.d("createTempImageFile", String.valueOf(result));
        }

        // File.createTempFile inserts a generated number between prefix and suffix, so names
        // created within the same second do not collide.
        return File.createTempFile(
                createUniqueFilename(false),
                ".jpg",
                mediaStorageDir);
    }

    /**
     * Writes the bitmap as a quality-50 JPEG into app-private storage and returns the file's path.
     * The path is returned whether or not the write succeeded.
     */
    private File saveFile(Context context, Bitmap bitmap, String picName) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file with the same name.
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();

        } catch (IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        // The path comes from getFileStreamPath, the same location openFileOutput wrote to.
        return getBaseActivity().getFileStreamPath(picName);
    }

    /**
     * The one setter for the shared static file; every handler that retargets the current photo
     * goes through it.
     */
    private static void setPhotoFile(File photoFile) {
        sPhotoFile = photoFile;
    }

    /**
     * Show dialog for crop usability hint or bypass showing hint if the user chose not to see it again
     */
    private void showHintCropDialogOrLaunchAction(int requestCode) {
        // Stored first, because the hint dialog's button handler reads it later to decide what to
        // launch.
        sRequestCodeForAfterShowingHint = requestCode;
        // The "don't show again" choice is read from the app's private shared preferences.
        SharedPreferences sharedPrefs = CustomApplication.INSTANCE.getSharedPreferences(
                "kaymu_prefs", Context.MODE_PRIVATE);
        switch (requestCode) {
            // Pick photo from gallery or take photo with camera app, no crop
            case 2:
            // For plain camera and gallery, the hint is shown unless the user opted out. Showing
            // it breaks out without launching; the dialog's buttons launch instead.
            case 1:
                if (!sharedPrefs.getBoolean("dont_show_tip_crop_photos_again", false)) {
                    // Set UI element showing hint that crop can be desired for
                    // best results
                    HintCropPhotosDialogFragment hintCropPhotosDialogFragment
                            = new HintCropPhotosDialogFragment();
                    hintCropPhotosDialogFragment.setOnFragmentClickListener(mOnClkListenerHintCropDialog);
                    hintCropPhotosDialogFragment.setOnFragmentCancelListener(mOnCancelListenerHintCropDialog);

                    final Bundle args = new Bundle();
                    hintCropPhotosDialogFragment.setArguments(args);
                    hintCropPhotosDialogFragment
                            .show(getBaseActivity().getSupportFragmentManager(),
                                    "hint_crop_photos_dialog");
                    break;
                }
                launchTakeOrPickPhotoApps(requestCode);
                break;
            // Crop and multi-select codes skip the hint, since cropping is already chosen or
            // offered.
            case 5:
            case 4:
                launchTakeOrPickPhotoApps(requestCode);
                break;
            case 6:
                launchTakeOrPickPhotoApps(requestCode);
                break;
            case 7:
                launchTakeOrPickPhotoApps(requestCode);
                break;
            default:
                break;
        }
    }

    /**
     * Codes 2, 5, 6 and 7 open a gallery, with multiple selection only for 6 and 7. Codes 1 and 4
     * open the camera. Any other code does nothing.
     */
    private void launchTakeOrPickPhotoApps(int requestCode) {
        switch (requestCode) {
            // Pick photo(s) from gallery
            case 2:
            case 6:
            case 7:
            case 5:
                // Example: code 7 opens the document picker with multi-select, and
                // onActivityResult then starts a batch.
                choosePhotoUsingGallery(requestCode, (requestCode == 6 || requestCode == 7));
                break;
            // Take Photo with camera app
            case 1:
            case 4:
                takePhotoUsingNativeCameraApp(requestCode);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the accepted or ignored crop-tip label, taken from string resources.
     */
    private void trackCropHintEvent(boolean isCropOptionTaken) {
        Bundle bundle = new Bundle();
        bundle.putString("crop_tip", isCropOptionTaken ? getResources().getString(R.string.ga_crop_tip_accepted) : getResources().getString(R.string.ga_crop_tip_ignored));
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CROP_TIP, bundle);
    }

    /**
     * -1 is the "no photo selected" value that onItemClick checks.
     */
    private void setNoPhotoSelected() {
        mPhotoPositionSelected = -1;
    }

    /**
     * Works on sPhotoFile, so it must point at a readable image.
     */
    private Bitmap scaleImageToMinSize() {
        return scaleImageToMinSize(null);
    }

    /**
     * A null argument means the image is decoded from sPhotoFile at full size. If that fails, a
     * message is shown when the UI is active, and null is passed on and returned.
     */
    private Bitmap scaleImageToMinSize(final Bitmap bitmapToScale) {
        Bitmap decodedBitmap = bitmapToScale;
        // Passing a bitmap skips the file read entirely.
        if (bitmapToScale == null) {
            try {
                final InputStream is = getBaseActivity().getContentResolver().openInputStream(Uri.fromFile(sPhotoFile));
                decodedBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (isFragmentUIActive())
                    getBaseActivity().displayInformationMessage(
                            getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
            }
        }

        //scale the bitmap
        return scaleBitmap(decodedBitmap);
    }

    /**
     * A null bitmap is returned as null. Otherwise the factor comes from the shorter side, as the
     * comment below shows.
     */
    private Bitmap scaleBitmap(Bitmap decodedBitmap) {
        Bitmap scaledImage = decodedBitmap;
        if (decodedBitmap != null) {
            float biggestProductImage = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();
            float scaleFactor;
            if (decodedBitmap.getWidth() < decodedBitmap.getHeight()) {
                scaleFactor = biggestProductImage / decodedBitmap.getWidth();
            } else {
                scaleFactor = biggestProductImage / decodedBitmap.getHeight();
            }
            // Only enlarges: the shorter side is scaled up to the country's biggest product image
            // size, never down. Example: a 600x800 bitmap with a target of 1200 gives scaleFactor 2.0
            // and becomes 1200x1600; a 2000x3000 bitmap gives 0.6 and is returned unchanged.
            if (scaleFactor > 1)
                scaledImage = Bitmap.createScaledBitmap(decodedBitmap, (int) (decodedBitmap.getWidth() * scaleFactor), (int) (decodedBitmap.getHeight() * scaleFactor), false);
        }
        return scaledImage;
    }


    /**
     * Upload success: stores the server's filename next to the local file as a new photo item,
     * appends it, and shows it in the grid if a slot is free. A batch continues 600 ms later while
     * slots remain. Remove success: drops the selected photo from the grid and the model.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        final EventType eventType = request.getEventType();

        switch (eventType) {
            case UPLOAD_IMAGE_EVENT:
                // The server's filename is taken from the first response entry; it stays empty
                // when the response has no data.
                final ArrayList<HashMap<String, String>> responseData = ((CreateProductImageUploadRequest) request)
                        .getResponse();
                String imageName = "";
                if (responseData != null && !responseData.isEmpty()) {
                    imageName = responseData.get(0).get("filename");
                }
                ArrayList<PhotosItemObject.PhotoApiItem> photos = mProductItem.getPhotosItemObject().getPhotoItems();

                // The local file is what setupViews decodes later, and the API filename is what a
                // delete request sends.
                PhotosItemObject.PhotoApiItem photoItem = new PhotosItemObject.PhotoApiItem();
                photoItem.setPhotoLocalFile(mLastSavedImageFile);
                photoItem.setPhotoApiFilename(imageName);

                // Appended before the slot check, so the model grows even when the grid is full.
                photos.add(photoItem);

                //sets a limit on the amount of photos you can add
                final int posToCheck = photos.size() - 1;
                // Example: the fourth photo gives index 3 and is shown; a fifth gives 4 and is not
                // shown.
                if (posToCheck < 4) {
                    int imageSizeMax = getResources().getDimensionPixelSize(
                            R.dimen.create_product_fragment_image_square_size);
                    Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(mLastSavedImageFile, imageSizeMax, imageSizeMax);
                    addNewPhotoToGridView(bm, null, posToCheck);

                    // In a batch, the loading indicator stays up until reset().
                    if (multiPhotoUploadCallBack.isMultiUpload()) {
                        // Slots 0 to 2 leave room for more. Filling slot 3 ends the batch, even if
                        // more photos were picked.
                        if (posToCheck < 3) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    multiPhotoUploadCallBack.response();
                                }
                            }, 600);
                        } else {
                            multiPhotoUploadCallBack.reset();
                        }
                    } else {
                        // A single upload hides loading on the next main-loop pass.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                getBaseActivity().hideLoading();
                            }
                        });
                    }
                }
                break;

            // Reached only after a delete request for a photo with a local file; the selected
            // index still points at it.
            case REMOVE_IMAGE_EVENT:
                removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
                removePhotoSelFromGridViewProdItemPhoto();
                setNoPhotoSelected();
                getBaseActivity().hideLoading();
                break;
        }
    }

    /**
     * Handles failed uploads and removals. Validation errors are joined into one message. A failed
     * removal still removes the photo locally. Other errors go to the activity's handler, or to
     * the generic error view when it does not handle them. A batch moves on unless the failure was
     * a network error.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        boolean showDefaultGenericError = false;
        final Bundle bundle = request.getResponseBundle();
        final ErrorCode errorCode = request.getErrorCode();
        // Only non-network request errors carry field messages; everything else goes to
        // handleErrorResponse.
        if ((!errorCode.isNetworkError()) && ErrorCode.REQUEST_ERROR == errorCode) {
            showDefaultGenericError = false;
            getBaseActivity().hideGenericErrorView();
            String errorMessage = "";
            final HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) bundle
                    .getSerializable("responseerrormessage");
            // Example: a "validate" list of ["too small", "bad format"] becomes "too small, bad
            // format". An empty or missing list falls back to the generic error text.
            final StringBuilder sb = new StringBuilder();
            if (errorMessages != null && !errorMessages.isEmpty()
                    && errorMessages.get("validate") != null) {
                final List<String> errorMessageList = errorMessages.get("validate");
                boolean moreThanOne = false;
                for (final String msg : errorMessageList) {
                    if (moreThanOne) {
                        sb.append(", ");
                    } else {
                        moreThanOne = true;
                    }
                    sb.append(msg);
                }
            }
            // The fallback keeps the message from being empty.
            errorMessage = sb.toString();
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.STRING_GENERIC_ERROR_TEXT);
            }

            // A failed server removal still drops the photo from the grid and the model, with no
            // message; other failures show the message.
            if (request.getEventType() == EventType.REMOVE_IMAGE_EVENT) {
                removeDelSelectorFromGridViewItm(mPhotoPositionSelected);
                removePhotoSelFromGridViewProdItemPhoto();
                setNoPhotoSelected();
            } else {
                getBaseActivity().displayInformationMessage(errorMessage, true);
            }
        } else {
            // The generic error view is shown only when the activity did not handle the response
            // itself.
            if (!getBaseActivity().handleErrorResponse(bundle)) {
                showDefaultGenericError = true;
            }
        }
        if (showDefaultGenericError) {
            getBaseActivity().showGenericErrorView();
        }

        // Loading is hidden both right away and again after 1000 ms.
        mContainerPhotos.postDelayed(new Runnable() {
            public void run() {
                getBaseActivity().hideLoading();
            }
        }, 1000);

        // After a network error the batch is not advanced.
        if (multiPhotoUploadCallBack.isMultiUpload() && !errorCode.isNetworkError()) {
            multiPhotoUploadCallBack.response();
        }

        // Returns true on every path, after the error has been handled here.
        getBaseActivity().hideLoading();
        return true;
    }

    /**
     * This method will return a scaled Bitmap based on the sizes set for the Country.
     *
     * @param context context used to resolve the uri
     * @param uri     uri path of the image
     * @return Returns the created scaled bitmap. It returns null if exception is thrown.
     */
    private Bitmap getImageBitmap(Context context, Uri uri) {
        // A Uri with no authority gives null at once; callers treat that as an unreadable photo.
        if (uri.getAuthority() != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver()
                        .openInputStream(uri);
                // Decodes at full size, then scales up so the shorter side reaches the country's
                // biggest image size.
                Bitmap bmp = BitmapFactory.decodeStream(in);

                // Only FileNotFoundException is caught here; it also yields null, and the stream
                // is closed in every case.
                return scaleBitmap(bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(in);
            }
        }
        return null;
    }

    /** Closes a stream that may be null, logging a failed close instead of throwing it. */
    private static void closeQuietly(Closeable stream) {
        // A null stream is skipped, so callers can pass a stream that was never opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT_PHOTOS;
    }

}
