/*
 * Lets a seller edit their shop banner and description and save both to the server. Account
 * settings are fetched when the fragment is created and again after every successful save; each
 * response is copied into the shared customer and then into the views. A new banner goes camera or
 * gallery, then the crop screen, then a re-encoded private copy, and that copy is uploaded on
 * save. The static sPhotoFile carries the current image file across the external activities and is
 * written to saved state. mIsExecuting stops onResume from redisplaying a file that the
 * activity-result path has already handled.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAccountSettingsRequest;
import pt.rocket.framework.requests.SetShopInformationRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.crop.CropActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.dialogs.GenericListOptionsBottomSheetFragment;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.CustomerAccountInfo;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.utils.AppPermissions;
import pt.rocket.view.utils.BitmapUtils;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Serves as the click listener for the add, change and remove banner controls, the banner
 * container and the save button.
 */
public class ShopInfoFragment extends BaseFragment implements View.OnClickListener {

    private View mSaveButton;
    private EditText mShopDescription;
    private TextView mCharCounterView;
    private ImageView mAddBannerButton;

    private LinearLayout mBannerInfoContainer;

    private CustomBottomSheet mBottomSheet;
    /**
     * Set by removeBanner and cleared when a new photo passes the size check in startCropActivity;
     * it is sent as "remove_banner" on every save.
     */
    private Boolean mRemoveBanner = false;
    /**
     * True while a photo flow has run far enough that onResume must not decode and show sPhotoFile
     * itself. setPhotoInContainer sets it back to false, and so does a gallery result with no
     * usable URI.
     */
    private Boolean mIsExecuting = false;
    /**
     * Marks that the next account settings response follows a save, so the screen closes instead
     * of staying open.
     */
    private boolean mCloseView = false;

    private RelativeLayout mBannerImageContainer;
    private CustomNetworkImageView mBannerImage;
    private ImageView mBannerImageView;
    private RelativeLayout mBannerOptionsContainer;

    /**
     * The fragment found by the tag passed in the "parent_fragment" argument. On close it receives
     * the updated seller, keyed by the SHOP_INFO ordinal.
     */
    private BaseFragment mParentFragment;

    private TextView mShopInfoText;
    /**
     * The JPEG in app-private storage that save uploads. It stays null until a photo has been
     * cropped, or decoded in onResume, and saved.
     */
    private File mLastSavedImageFile;
    private boolean mValuesChanged = false;
    /**
     * To save the photo result in
     */
    private static File sPhotoFile = null;

    /**
     * The click listener for the photos options.
     */
    private final AdapterView.OnItemClickListener mOnPhotosBottomSheetItemClickListener = new AdapterView.OnItemClickListener() {
        // Positions follow the order in which showChooseCamOrGallBottomSheet adds its items: 0 is
        // take photo (request 4) and 1 is attach from gallery (request 5).
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mBottomSheet.dismiss();
            switch (position) {
            case 0:
                // camera request
                showHintCropPhotoDialogAction(4);
                // Only the camera branch sets the flag. onResume after the camera returns then
                // skips decoding the raw capture, and the crop result handles it instead.
                mIsExecuting = true;
                break;
            case 1:
                // gallery request
                showHintCropPhotoDialogAction(5);
                break;
            default:
                break;
            }
        }
    };

    public ShopInfoFragment() {
        super(R.string.STRING_MY_ACCOUNT_SHOP_INFO_STRING, null, true);
    }
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.SHOP_INFO;
    }

    /**
     * A successful save does not read its own response. It refetches account settings, and the
     * GET_CUSTOMER_ACCOUNT_SETTINGS branch then updates the customer and the views.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
        case SET_SHOP_INFO:
            // Set before the refetch so that the settings handler knows this response came from a
            // save and pops the screen.
            mCloseView = true;
            RequestManager.newRequest(new CustomerAccountSettingsRequest()).setCallback(mResponseCallback).execute();
            break;
        case GET_CUSTOMER_ACCOUNT_SETTINGS:
            updateLocalCustomerInfo(((CustomerAccountSettingsRequest) request).getResponse());
            updateValues();
            // After a save, the parent gets the refreshed seller and the fragment pops. The first
            // load only hides the loading indicator.
            if (mCloseView) {
                if (mParentFragment != null && CustomApplication.CUSTOMER != null) {
                    ProductSeller seller = CustomApplication.CUSTOMER.getSeller();
                    mParentFragment.sendValuesToFragment(FragmentType.SHOP_INFO.ordinal(), seller);

                }
                FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
            }
            else {
                getBaseActivity().hideLoading();
            }
            // Reset in both branches so that a later plain refetch does not close the screen.
            mCloseView = false;
            break;
        default:
            break;
        }
    }

    /**
     * Copies only the seller's banner URL and description from the response into the shared
     * customer. Other seller fields keep their local values.
     */
    public static void updateLocalCustomerInfo(CustomerAccountInfo info) {
        updateShopInfo(info.getCustomerInfo().getSeller());
    }

    public static void updateShopInfo(ProductSeller object) {
        // A null seller in the response or no current customer leaves local data unchanged.
        if (object != null && CustomApplication.CUSTOMER != null) {
            CustomApplication.CUSTOMER.getSeller().setShopBannerUrl(object.getShopBannerUrl());
            CustomApplication.CUSTOMER.getSeller().setShopDescription(object.getShopDescription());
        }
    }

    /**
     * Does nothing while the fragment is not visible or is detached, and in that case it does not
     * hide loading or track timing either.
     */
    private void updateValues() {
        if (isVisible() && !isDetached()) {
            if (CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.getSeller() != null) {
                // An empty stored description leaves the field and its hint text as they are.
                if (!CustomApplication.CUSTOMER.getSeller().getShopDescription().isEmpty()) {
                    mShopDescription.setText(CustomApplication.CUSTOMER.getSeller().getShopDescription());
                    mShopInfoText.setVisibility(View.GONE);
                }
                // The watcher is added after setText, so filling in the stored description does
                // not count as an edit and does not enable save.
                mShopDescription.addTextChangedListener(mTextWatcher);

                // A stored banner URL shows the network image in place of the "add banner" info,
                // and shows the change and remove options.
                if (!CustomApplication.CUSTOMER.getSeller().getShopBannerUrl().isEmpty()) {
                    mBannerImage.setVisibility(View.VISIBLE);
                    mBannerInfoContainer.setVisibility(View.GONE);
                    mBannerImage.setAdjustViewBounds(true);
                    mBannerImageContainer.setBackgroundDrawable(null);
                    mBannerImage.setImageUrl(CustomApplication.CUSTOMER.getSeller().getShopBannerUrl(), RocketImageLoader.instance.getImageLoader());
                    showBannerOptions();
                }

            }
            getBaseActivity().hideLoading();
            Bundle data = new Bundle();
            data.putString("screen_name", "MyAccount");
            // begin_time is the moment the values were shown, and it is passed to the timing
            // tracker for the My Account screen.
            data.putLong("begin_time", System.currentTimeMillis());
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.MY_ACCOUNT, data);
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Only a REQUEST_ERROR that is not a network error gets the server's messages. Any other
        // error code falls to the no-internet message in the else branch.
        if (!request.getErrorCode().isNetworkError()
                && ErrorCode.REQUEST_ERROR == request.getErrorCode()) {
                getBaseActivity().hideGenericErrorView();
                String MessageErrorTobeShown;
                HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) request.getResponseBundle()
                        .getSerializable("responseerrormessage");
                StringBuilder builder = new StringBuilder();
                // Joins the "validate" list with commas; for example, ["Too long", "Invalid
                // image"] becomes "Too long, Invalid image". Other keys in the map are ignored.
                if (errorMessages != null && !errorMessages.isEmpty()) {
                    if (errorMessages.get("validate") != null) {
                        List<String> messageList = errorMessages.get("validate");
                        boolean first = true;
                        for (String message : messageList) {
                            if (!first) {
                                builder.append(", ");
                            }
                            builder.append(message);
                            first = false;
                        }
                    }
                }
                MessageErrorTobeShown = builder.toString();
                // Used when the map is missing or empty, or when it has no "validate" entry.
                if (MessageErrorTobeShown.isEmpty()) {
                    MessageErrorTobeShown = getString(R.string.STRING_GENERIC_ERROR_TEXT);
                }

                getBaseActivity().displayInformationMessage(MessageErrorTobeShown, true);
        } else {
            String noConnection = getString(R.string.STRING_NO_INTERNET_CONNECTION);
            getBaseActivity().displayInformationMessage(noConnection, true);
        }
        // Loading is hidden on both paths, so a failed save or fetch never leaves the spinner
        // showing.
        getBaseActivity().hideLoading();

        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_banner_button) {
            trackingAddBanner();
            showChooseCamOrGallBottomSheet();
        } else if (id == R.id.remove_banner) {
            removeBanner();
        } else if (id == R.id.change_banner) {
            trackingChangeBanner();
            showChooseCamOrGallBottomSheet();
        } else if (id == R.id.save_button) {
            // Uploads the last saved private copy, which may be null when only the description
            // changed or the banner was removed. The description and remove flag are sent with it
            // either way.
            uploadPhoto(mLastSavedImageFile);
            trackingSaveShopInfo();
        } else if (id == R.id.banner_container) {
            // Tapping the banner area opens the same camera or gallery sheet as the add button,
            // but without a tracking event.
            showChooseCamOrGallBottomSheet();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the photo path saved by onSaveInstanceState. A fresh start clears the static
        // field so that a file left by an earlier instance is not reused.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_file")) {
            sPhotoFile = (File) savedInstanceState.getSerializable("current_file");
        } else {
            sPhotoFile = null;
        }
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            FragmentType fragType = (FragmentType) bundle.getSerializable("parent_fragment");
            if (fragType != null) {
                // The parent is looked up by the tag that equals the FragmentType name. A missing
                // argument or tag leaves mParentFragment null, and closing then skips the
                // callback.
                mParentFragment = (BaseFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(fragType.toString());
            }
        }
        getBaseActivity().showLoading(false);
        // Starts the first settings fetch; onSuccessEvent fills the views when it returns,
        // provided the fragment is visible by then.
        RequestManager.newRequest(new CustomerAccountSettingsRequest()).setCallback(mResponseCallback).execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getBaseActivity().togglePlaceboVisibility(View.VISIBLE);
        getBaseActivity().setupActionBar();
        getBaseActivity().setToolbarAlpha(100f);
        if (savedInstanceState != null) {
            // Puts back the customer parcelled in onSaveInstanceState, so the shared customer
            // exists again after the process is recreated.
            CustomApplication.setCustomer((Customer) savedInstanceState.getParcelable("customer"));
        }
        return inflater.inflate(R.layout.shop_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddBannerButton = (ImageView) view.findViewById(R.id.add_banner_button);
        mAddBannerButton.setOnClickListener(this);
        mBannerInfoContainer = (LinearLayout) view.findViewById(R.id.banner_info);
        mCharCounterView = (TextView) view.findViewById(R.id.char_counter);
        mShopInfoText = (TextView) view.findViewById(R.id.shop_info_text);
        mShopDescription = (EditText) view.findViewById(R.id.shop_descritption);
        mBannerOptionsContainer = (RelativeLayout) view.findViewById(R.id.banner_options);
        ((TextView) view.findViewById(R.id.remove_banner)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.change_banner)).setOnClickListener(this);
        mBannerImageContainer = (RelativeLayout) view.findViewById(R.id.banner_container);
        mBannerImageContainer.setOnClickListener(this);
        mSaveButton = view.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);
        // Save stays disabled until a description edit, a banner removal or an OK activity result
        // enables it.
        mSaveButton.setEnabled(false);
        mSaveButton.setClickable(false);
        mBannerImage = (CustomNetworkImageView) view.findViewById(R.id.banner_image);
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPermissions.verifyStoragePermissions(getBaseActivity());
        // A non-null sPhotoFile means a photo flow was in progress, for example after recreation.
        // The file is decoded, re-saved privately and shown, unless mIsExecuting says the result
        // path already did this.
        if (sPhotoFile != null) {
            // These bounds are passed to the sampled decode; the crop check in
            // startCropActivity uses the same 150 minimum.
            int minSize = 150; // min height for banner
            int maxSize = 900; // max width for banner
            try {
                Bitmap photo = BitmapUtils.decodeSampledBitmapFromStream(getBaseActivity(), sPhotoFile, minSize, maxSize);
                Log.i("TAG_1", " mIsExecuting "+ mIsExecuting);
                // onActivityResult runs before onResume, so a crop result has already set
                // mIsExecuting to true and this block skips a second save.
                if (photo != null && !mIsExecuting) {
                    File savedFile = saveFileFromBmpInternalStorage(photo);
                    if (savedFile != null) {
                        mLastSavedImageFile = savedFile;
                        setPhotoInContainer(" on resume ");
                    }
                }
            } catch (Exception e) {
                Log.e(e.getMessage());
            }
        }
        Bundle data = new Bundle();
        data.putString("screen_name", "Settings Shop");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.SETTINGS_SHOP, data);
        getBaseActivity().hideSoftKeyboard();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult data:" + (data == null ? " null" : data.getData()) + " resultCode " + resultCode + " requestCode " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // Request codes are 4 for the camera, 5 for the gallery and 3 for the crop screen.
            // Every OK result with one of these codes leads, directly or through a delayed task,
            // to startCropActivity or to showing the cropped image.
            if (requestCode == 4) {
                // photo from camera app
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // sPhotoFile is the file passed as EXTRA_OUTPUT in
                        // takePhotoUsingNativeCameraApp, so the camera wrote its capture there.
                        // The crop starts 300 ms later on the main thread.
                        Log.d("TAG_1", "PHOTO camera app created file here: " + sPhotoFile);
                        startCropActivity(sPhotoFile.getAbsolutePath());
                    }
                }, 300);
            } else if (requestCode == 5) {
                // photo from gallery / camera roll
                if (data != null) {
                    if (data.getData() != null) {
                        Uri contentURI = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getBaseActivity().getContentResolver().query(contentURI, filePathColumn, null, null, null);
                        // An empty cursor or a null query result leaves the path null.
                        String path = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                path = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                        String contURI = contentURI.toString();
                        Log.i("TAG_1", " contentURI " + contURI);
                        final String picturePath = path;
                        // A null DATA column means the content URI has no local file path, so the
                        // image is decoded from the URI itself in cropFromContentUri.
                        if (picturePath != null) { // if is not null it is a gallery
                            // Paths with "googleusercontent.com" are fetched through the image
                            // loader, written as JPEG at quality 75 into a new temp file, and that
                            // file is cropped. Load errors and cancels do nothing.
                            if (picturePath.contains("googleusercontent.com")) {
                                // picture from google photos
                                RocketImageLoader.getInstance().preload(picturePath, new RocketImageLoader.RocketImageLoaderListener() {
                                    @Override
                                    public void onLoadedSuccess(Bitmap bitmap) {
                                        try {
                                            File tmpFile = createTempImageFile();
                                            FileOutputStream out = new FileOutputStream(tmpFile);
                                            // The temp file becomes sPhotoFile and is cropped only
                                            // when compression reports success. The stream is
                                            // flushed and closed in both cases.
                                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)) {
                                                setPhotoFile(tmpFile);
                                                startCropActivity(tmpFile.getAbsolutePath());
                                            }
                                            out.flush();
                                            out.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onLoadedError() {
                                    }

                                    @Override
                                    public void onLoadedCancel(String url) {
                                    }
                                });
                            } else {
                                // picture from gallery
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "onActivityResult PHOTO gallery returned following path: " + picturePath);
                                        // A local gallery path is cropped as it is, without
                                        // copying, after the same 300 ms delay as the camera
                                        // result.
                                        startCropActivity(picturePath);
                                    }
                                }, 300);
                            }
                        } else { // it is a google drive image or other
                            // picture from a different source
                            if (contURI != null) {
                                cropFromContentUri(contURI);
                            } else {
                                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                                mIsExecuting = false;
                            }
                        }
                    } else {
                        Log.e(TAG, "Gallery returned an empty result!");
                    }
                }
            } else if (requestCode == 3) {
                // result of the crop activity
                processUploadAndShowNewPhoto();
            } else {
                Log.e(TAG, "onActivityResult data is null!!");
            }
            // Save is enabled after any OK result, even when a later step rejects the photo.
            mSaveButton.setEnabled(true);
            mSaveButton.setClickable(true);
        } else {
            Log.e(TAG, "onActivityResult action canceled");
        }
    }

    /**
     * The change and remove options and the add button are shown in turn, never both at once.
     */
    private void showBannerOptions() {
        mBannerOptionsContainer.setVisibility(View.VISIBLE);
        mAddBannerButton.setVisibility(View.GONE);
    }

    private void hideBannerOptions() {
        mBannerOptionsContainer.setVisibility(View.GONE);
        mAddBannerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only clears the banner on screen and marks it for removal. The server is told on the next
     * save through "remove_banner".
     */
    private void removeBanner() {
        mSaveButton.setEnabled(true);
        mSaveButton.setClickable(true);
        mBannerImage.setVisibility(View.GONE);
        mBannerImageView.setVisibility(View.GONE);
        mBannerInfoContainer.setVisibility(View.VISIBLE);
        mBannerImageContainer.setBackgroundResource(R.color.grey_3);
        mBannerImage.setImageBitmap(null);
        mBannerImageView.setImageBitmap(null);
        mRemoveBanner = true;
        hideBannerOptions();
    }

    /**
     * Only request codes 4 and 5 launch anything; any other value is ignored.
     */
    private void showHintCropPhotoDialogAction(final int requestId) {
        switch (requestId) {
        case 4:
        case 5:
            launchTakeOrPickPhotoApps(requestId);
            break;
        default:
            break;
        }
    }

    /**
     * Builds "JPG_" plus the local time in yyyyMMdd_HHmmss form, with ".jpg" appended only when
     * asked. createTempImageFile passes false because createTempFile adds its own suffix.
     */
    private String createUniqueFilename(boolean extension){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "JPG_" + timeStamp + (extension ? ".jpg" : "");
    }

    private File createTempImageFile() throws IOException {
        // Create an image file name
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            String className = "createTempImageFile";
            Log.d(className, String.valueOf(storageDir.mkdirs()));
        }
        // createTempFile adds random characters after the timestamp prefix, so files created
        // within the same second still get distinct names.
        return File.createTempFile(createUniqueFilename(false), ".jpg", storageDir);
    }

    /**
     * Launches the Intent to take or pick a photo
     */
    private void launchTakeOrPickPhotoApps(final int requestId) {
        if (requestId == 4) {
            takePhotoUsingNativeCameraApp(requestId);
        } else if (requestId == 5) {
            choosePhotoUsingGallery(requestId);
        }
    }

    /**
     * sPhotoFile is set to the new temp file before launch, so both the result handler and
     * onSaveInstanceState know where the capture will land.
     */
    private void takePhotoUsingNativeCameraApp(int requestId) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            try {
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
                File tmpFile = createTempImageFile();
                setPhotoFile(tmpFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
                startActivityForResult(takePictureIntent, requestId);
            } catch (Exception ex) {
                // A failure to create the file clears the external-component flag again and
                // reports missing storage. A device with no camera app gets its own message.
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
                ex.printStackTrace();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_SDCARD), true);
            }

        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_CAMERA_APP), true);
        }
    }

    /**
     * Static because sPhotoFile is static; every flow that picks or crops a file routes through
     * here or assigns the field directly.
     */
    private static void setPhotoFile(File photoFile) {
        ShopInfoFragment.sPhotoFile = photoFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The customer and the photo path are read back in onCreateView and onCreate. The path is
        // written only when a photo flow has set one.
        outState.putParcelable("customer", CustomApplication.CUSTOMER);
        Log.i(TAG," photoFile " + sPhotoFile);
        if (sPhotoFile != null) {
            outState.putSerializable("current_file", sPhotoFile);
        }
        super.onSaveInstanceState(outState);
    }

    private void choosePhotoUsingGallery(int requestId) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (galleryIntent.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            // The flag is set only when a gallery app exists to handle ACTION_PICK on external
            // images; otherwise a message is shown and no activity starts.
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            startActivityForResult(galleryIntent, requestId);
        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_GALLERY_APP), true);
        }
    }

    private void showChooseCamOrGallBottomSheet() {
        GenericListOptionsBottomSheetFragment bottomSheetSelectImageOptions = new GenericListOptionsBottomSheetFragment();
        bottomSheetSelectImageOptions.setOnItemClickListener(mOnPhotosBottomSheetItemClickListener);
        Bundle bundle = new Bundle();
        ArrayList<GenericObject> items = new ArrayList<>();
        // The ids "0" and "1" and the list order match the positions switched on in
        // mOnPhotosBottomSheetItemClickListener.
        items.add(new GenericObject("0", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE)));
        items.add(new GenericObject("1", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH)));
        bundle.putParcelableArrayList("items_key", items);
        bottomSheetSelectImageOptions.setArguments(bundle);
        // show dialog
        mBottomSheet = CustomBottomSheet.newInstance(getBaseActivity());
        mBottomSheet.setFragmentContent(bottomSheetSelectImageOptions);
        mBottomSheet.show(getFragmentManager(), "select_cam_or_gallery");
    }

    /**
     * Writes into the app's private files folder under a timestamped ".jpg" name.
     */
    private File saveFileFromBmpInternalStorage(Bitmap bmp) {
        String filename = createUniqueFilename(true);
        return saveFile(getBaseActivity(), bmp, filename);
    }

    private File saveFile(Context context, Bitmap bmp, String filename) {
        FileOutputStream out = null;

        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // JPEG quality 50 makes the uploaded copy smaller than the source. The boolean result
            // of compress is not checked.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
            return null;
        }
        // null is returned when writing failed, so callers only receive a path that was written.
        return getBaseActivity().getFileStreamPath(filename);
    }

    /**
     * Decodes the whole cropped file, re-saves it privately at quality 50 and checks its size
     * against the country's upload limit. Any exception, including one from a bitmap that failed
     * to decode, shows the not-accessible message.
     */
    private void processUploadAndShowNewPhoto() {
        try {
            // Get the Uri of the selected file
            Uri targetUri = Uri.fromFile(sPhotoFile);
            InputStream in = getBaseActivity().getContentResolver().openInputStream(targetUri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            File savedFile = saveFileFromBmpInternalStorage(bitmap);
            // The size limit is applied to the re-encoded internal copy, not to the cropped source
            // file; an oversized copy is not kept for upload.
            if (savedFile.length() > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                // Clearing the path stops onResume from retrying the oversized image.
                // mLastSavedImageFile keeps its earlier value.
                setPhotoFile(null);
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE, TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(), true)), true);
            } else {
                mLastSavedImageFile = savedFile;
                setPhotoInContainer(" processUploadAndShowNewPhoto ");
                // Set after setPhotoInContainer has reset it, so the onResume that follows this
                // result does not decode and save the photo again.
                mIsExecuting = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
        }
    }

    /**
     * Switches the banner from the network image view to the local ImageView and loads
     * mLastSavedImageFile in a background task with the bounds 150 and 750. The title is only
     * logged.
     */
    public void setPhotoInContainer(String title) {
        Log.i("TAG_1", " SET PHOTO IN CONTAINER " + title + " mBannerImageView " + mBannerImageView);
        mBannerImage.setVisibility(View.GONE);
        mBannerImageView.setVisibility(View.VISIBLE);
        mBannerImageContainer.setVisibility(View.VISIBLE);
        //view,file, min size, max size
        new BitmapUtils.BitmapWorkerTask(mBannerImageView, mLastSavedImageFile, 150, 750).execute();
        mBannerImageView.setAdjustViewBounds(true);
        mBannerImageContainer.setBackgroundDrawable(null);
        mBannerInfoContainer.setVisibility(View.GONE);
        // Clearing the flag here lets a later onResume show a restored photo again.
        mIsExecuting = false;
        showBannerOptions();
    }

    /**
     * Sends one SetShopInformationRequest built from a "form_data" ContentValues. The response
     * goes to onSuccessEvent or onErrorEvent through mResponseCallback.
     */
    private void uploadPhoto(File photoFile) {
        getBaseActivity().showLoading(false);
        ContentValues values = new ContentValues();
        Bundle bundleToSend = new Bundle();
        bundleToSend.putParcelable("form_data", values);
        Log.i("CROPPING"," FILE ABSOLUTE PATH " + photoFile);
        if (photoFile != null) {
            // "image" is a local path and is present only when a cropped photo was saved.
            values.put("image", photoFile.getAbsolutePath());
        }
        // An empty description is left out of the request, not sent as an empty string.
        if (!mShopDescription.getText().toString().isEmpty()) {
            values.put("shop_desc", mShopDescription.getText().toString());
        }
        values.put("remove_banner", mRemoveBanner);
        // Removing the banner also drops the pending photo path, so onResume does not bring it
        // back.
        if (mRemoveBanner) setPhotoFile(null);
        RequestManager.newRequest(new SetShopInformationRequest()).setParameters(bundleToSend).setCallback(mResponseCallback).execute();
    }

    /**
     * The crop is asked for a 5:1 area scaled to 1200x240, written to a new temp file that becomes
     * sPhotoFile before any check runs. Only a source image that passes the size check starts the
     * crop with request code 3.
     */
    private void startCropActivity(String filepath) {
        Intent cropIntent = new Intent(CustomApplication.INSTANCE.getApplicationContext(), CropActivity.class);
        cropIntent.setDataAndType(Uri.fromFile(new File(filepath)), "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 5);
        cropIntent.putExtra("aspectY", 1);

        cropIntent.putExtra("outputX", 1200);
        cropIntent.putExtra("outputY", 240);
        try {
            // The flag is set before the temp file is created, and the outer catch clears it if
            // creation throws.
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            File tmpFile = createTempImageFile();
            setPhotoFile(tmpFile);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
            Log.i("TAG_1", " photoFile " + sPhotoFile + " filePath " + filepath);

            if (sPhotoFile != null) {
                int minSize = 150; // min height for banner
                int maxSize = 900; // max width for banner
                try {

                    Bitmap photo = BitmapUtils.decodeSampledBitmapFromStream(getBaseActivity(), new File(filepath), minSize, maxSize);

                    if (photo != null) {
                        // The source must be at least 150 px tall and 750 px wide, which is five
                        // times the height bound for a 5:1 banner. For example, 800x160 passes,
                        // while 700x300 fails on width and shows the wrong-dimensions message.
                        if (photo.getHeight() >= minSize && photo.getWidth() >= (minSize * 5)) {
                            // Picking a valid new photo cancels an earlier removal, so the next
                            // save sends remove_banner as false.
                            mRemoveBanner = false;
                            startActivityForResult(cropIntent, 3);
                        } else {
                            Log.i("TAG_1", " photoFile show error height " + photo.getHeight() + " width " + photo.getWidth());
                            getBaseActivity().displayInformationMessage(getString(R.string.STRING_WRONG_DIMENSIONS), true);
                        }
                    } else {
                        Log.i("TAG_1", " photo null");
                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                    }
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
        }
    }

    /**
     * Shows how many of 300 characters are left; for example, a 120-character description shows
     * 180. Any edit enables save.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final int charCounterResult = 300 - s.length();
            mCharCounterView.setText(String.valueOf(charCounterResult));
            mSaveButton.setEnabled(true);
            mSaveButton.setClickable(true);
        }
    };

    /**
     * Each tracking helper sends its event with an empty bundle.
     */
    private static void trackingAddBanner() {
        Bundle data = new Bundle();
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.MY_SHOP_ADD_BANNER, data);
    }

    private static void trackingChangeBanner() {
        Bundle data = new Bundle();
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.MY_SHOP_CHANGE_BANNER, data);

    }

    private static void trackingSaveShopInfo() {
        Bundle data = new Bundle();
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.SAVE_SHOP_INFO, data);
    }

    /**
     * Handles picks with no local path. The content URI is decoded, saved to private storage, made
     * the current photo and cropped from there, 300 ms after the result arrives.
     */
    private void cropFromContentUri(final String contURI) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The width and height arguments here are 750 and 150, unlike the 150 and 900 used
                // elsewhere; a photo that cannot be decoded or saved shows an error instead.
                Bitmap photo = BitmapUtils.decodeSampleBitmapFromStream(getBaseActivity(), contURI, 750, 150);
                File savedFile = photo != null ? saveFileFromBmpInternalStorage(photo) : null;
                if (savedFile == null) {
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                    return;
                }
                // The private copy replaces sPhotoFile so that startCropActivity gets a readable
                // file path instead of a content URI.
                sPhotoFile = savedFile;
                startCropActivity(sPhotoFile.getAbsolutePath());
            }
        }, 300);
    }
}
