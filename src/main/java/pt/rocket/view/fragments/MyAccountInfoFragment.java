/*
 * Shows and edits the signed-in customer's account details: names, gender, birthday, phone,
 * password and profile photo. onResume fetches the account settings once, and the response handled
 * in onSuccessEvent fills the form through updateValues. The photo flow runs from a bottom sheet
 * through an optional crop hint dialog and the camera, gallery and crop apps, with request codes
 * 1, 2, 4, 5 and 3 carrying the choice through onActivityResult. Work that follows a returned
 * result is often stored in flags and finished in onResume, and the static sPhotoFile holds the
 * file that each external app writes into. saveInfo sends only changed fields, and the success and
 * error handlers close the screen or mark the fields.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAccountSettingsRequest;
import pt.rocket.framework.requests.CustomerEditAccountSettingsRequest;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.GenderSpinnerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.fragments.dialogs.GenericListOptionsBottomSheetFragment;
import pt.rocket.view.fragments.dialogs.HintCropPhotosDialogFragment;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.CustomerAccountInfo;
import pt.rocket.view.objects.CustomerGender;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.BitmapUtils;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.datetimepicker.date.DatePickerDialog;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyAccountInfoFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Null until the account settings request succeeds. While it is null, every onResume sends the
	 * request again, and saveInfo reads the stored names from it to detect edits.
	 */
	private CustomerAccountInfo mUserAccountSettings;
	/**
	 * Built in updateValues with exactly two entries, "male" then "female", so spinner positions 0
	 * and 1 map to these ids.
	 */
	private ArrayList<GenericObject> mGenderOptions;
	
	/**
	 * Id of the gender picked in the spinner ("male" or "female"). saveInfo sends it only when
	 * modifiedGender is also set.
	 */
	private String mGender;
	
	private MaterialEditText myAccountCurrentPassword, myAccountNewPassword, myAccountConfirmNewPassword, myAccountFirstname, myAccountLastname, myAccountEmail;
	private View mToggleCurrentPassword, mToggleNewPassword, mToggleConfirmNewPassword;
	private CustomSpinner mGenderSpinner;
	private MaterialEditText mPhoneNumberView, mDialCodeView;
	
	/**
	 * The initial values record what the server returned. saveInfo compares the current field text
	 * against them to decide whether the phone changed. mInitialPhone stays null when the server
	 * sent no phone.
	 */
	private String mPhone, mDialcode, mInitialPhone, mInitialDialcode;
	/**
	 * Set by the gender listener on the first real selection, so a gender is sent only after the
	 * user picks one.
	 */
	private boolean modifiedGender = false;
	private boolean modifiedPhone = false;

	/**
	 * Spinner position last picked, or -1 when none was picked. updateValues restores it if the
	 * form is rebuilt.
	 */
	private int mCurrentGenderPosition = -1;

	/**
	 * Month is zero-based once setFormBirthday has run, matching Calendar and the date picker.
	 * saveInfo adds 1 before sending.
	 */
	private int mBirthdayDay = 1, mBirthdayMonth = 0, mBirthdayYear = 1950;

	private boolean modifiedBirthday = false;

	private TextView mViewBirthday;
	
	/**
	 * Whether each password field currently shows plain text. Each flag is toggled by its eye
	 * button in onClick.
	 */
	private boolean mViewCurrentPassword = false, mViewNewPassword = false, mViewConfirmNewPassword = false;
    /**
     * Set in onSaveInstanceState and cleared at the end of onResume. onSuccessEvent reads it to
     * decide whether going back can happen now or must wait for the next onResume.
     */
    protected boolean mIsClosing = false;
	
	private ImageView mAccountAvatarImageview;
	private ImageView mAccountBackgroundImageview;
	/**
	 * Static so it survives the fragment being rebuilt while an external app is in front. It is
	 * also saved in the instance state. It always points to the file the next camera, crop or
	 * upload step reads from or writes into.
	 */
	private static File sPhotoFile = null;
	/**
	 * Internal-storage JPEG that passed the size check. saveInfo sends its absolute path under the
	 * "image" key.
	 */
	private File mLastSavedImageFile;
    
    /**
     * Static request code chosen in the bottom sheet. The hint dialog's click listener reads it
     * later and may change it to its crop variant.
     */
    private static int REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG;

    private CustomBottomSheet mBottomSheet;
    /**
     * Set when the edit succeeds while the UI cannot navigate. The next onResume then posts the
     * back press.
     */
    private boolean mSuccessfullyEditAccount = false;
    /**
     * Profile screen found by tag in onCreateView. It is told to refresh after a successful edit
     * and stays null when no arguments were passed.
     */
    private UserProfileFragment mParent;
    private boolean mCameFromUserProfile = false;
    /**
     * Deferred crop request set by onActivityResult for code 4. onResume launches the crop for
     * mPathToFile, and startCameraAppToCropPhoto clears the flag.
     */
    private boolean mStartCameraAppToCropPhoto = false;
    /**
     * Deferred upload request set for code 1. onResume calls processUploadAndShowNewPhoto with
     * mRequestCode, and that method clears the flag.
     */
    private boolean mProcessUploadAndShowNewPhoto = false;
    /**
     * Path of the photo to crop when the crop is deferred to onResume.
     */
    private String mPathToFile = "";
    /**
     * Request code kept for the deferred processUploadAndShowNewPhoto call.
     */
    private int mRequestCode = 0;
    
    /**
     * Records the spinner position and, for a real option, the gender id. Clearing the parent's
     * selected state removes any error styling set through setSelected.
     */
    final AdapterView.OnItemSelectedListener mOnGenderSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(null != parent) parent.setSelected(false);
			mCurrentGenderPosition = position;
			// Position 2 is one past the two options. updateValues selects it when nothing has
			// been chosen yet, and this check keeps that selection from setting a gender or
			// marking it modified.
			if(position < mGenderOptions.size()) {
				mGender = mGenderOptions.get(position).getId();
				modifiedGender = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};

    /**
     * Closes the bottom sheet and maps the four rows to request codes: 0 becomes 4 (camera and
     * crop), 1 becomes 5 (gallery and crop), 2 becomes 1 (camera), 3 becomes 2 (gallery). It then
     * tracks the chosen option.
     */
    private final AdapterView.OnItemClickListener mOnPhotBottomSheetItmClkListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mBottomSheet.dismiss();
            switch (position) {
                case 0: //take photo and crop
                    showHintCropPhotDialogLaunchAct(4);
                    trackAddPhotoOption(4);
                    break;
                case 1: //choose photo from gallery and crop
                    showHintCropPhotDialogLaunchAct(5);
                    trackAddPhotoOption(5);
                    break;
                case 2: //take photo
                    showHintCropPhotDialogLaunchAct(1);
                    trackAddPhotoOption(1);
                    break;
                case 3: //choose photo from gallery
                	showHintCropPhotDialogLaunchAct(2);
                    trackAddPhotoOption(2);
                    break;
            }
        }
    };
    
    /**
     * Handles the crop hint dialog, which only appears for codes 1 and 2. "Don't crop" keeps the
     * stored code, while "yes crop" turns 1 into 4 and 2 into 5 before launching. Both paths then
     * track the answer together with the dialog's don't-show-again preference.
     */
    private final View.OnClickListener mOnClkListenerHintCropPhotDialog = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            Log.d("TAG", "onClickListenerHintCropPhotosDialog ");
            boolean isCroppingImage = false;
            // A click on any other view launches nothing, but it still falls through to the
            // tracking below with isCroppingImage false.
            if (v.getId() == R.id.dont_crop) {
                launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
            } else if (v.getId() == R.id.yes_crop) {
                // switch the plain request codes to their crop variants
                switch (REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG) {
                    case 1: {
                        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = 4;
                        break;
                    }
                    case 2: {
                        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = 5;
                        break;
                    }
                }
                // Set after the switch, so a stored code that was already 4 or 5 is still tracked
                // as cropping.
                isCroppingImage = true;
                launchTakeOrPickPhotoApps(REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG);
            }
            // The preference is read after the dialog click, so it reflects whatever the dialog
            // stored for its checkbox.
            SharedPreferences sharedPreferences = CustomApplication.INSTANCE.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
            boolean dontShowAgain = sharedPreferences.getBoolean("dont_show_tip_crop_photos_again", false);
            trackCropHintEvent(isCroppingImage, dontShowAgain);
		}
	};
	
	/**
	 * Cancelling the hint dialog reopens the photo-source bottom sheet instead of leaving the user
	 * with no choice.
	 */
	private final DialogInterface.OnCancelListener mOnCancelListHintCropPhotDialog = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
            Log.d("TAG", "onDismissListenerHintCropPhotosDialog ");
            showChooseCamOrGallBottomSheet();
		}
	};
		
	public MyAccountInfoFragment() {
		super(R.string.STRING_NAV_ACCOUNT_LABEL, null, true);
	}
	
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MY_ACCOUNT_INFO;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Defaults to false when the argument is absent.
		if(getArguments() != null) {
			mCameFromUserProfile = getArguments().getBoolean("came_from_user_profile", false);
		}
		
		// Restores the global customer and the pending photo file written by onSaveInstanceState.
		// An app that was stopped while the camera or crop app ran can still find sPhotoFile.
		if (null != savedInstanceState){
			Customer customer = savedInstanceState.getParcelable("customer");
			CustomApplication.setCustomer(customer);
	        if(savedInstanceState.containsKey("current_file")) {
	            sPhotoFile = (File) savedInstanceState.getSerializable("current_file");
	        }
		}
		
        View topView = inflater.inflate(R.layout.my_account_info_fragment_layout, container, false);
        
        mAccountAvatarImageview = ((ImageView) topView.findViewById(R.id.account_avatar_imageview));
        mAccountBackgroundImageview = ((ImageView) topView.findViewById(R.id.account_background_imageview));
        
        ImageView editProfilePictureButton = (ImageView) topView.findViewById(R.id.edit_profile_picture_button);
        editProfilePictureButton.setOnClickListener(this);

        myAccountFirstname = (MaterialEditText) topView.findViewById(R.id.my_account_first_name_value);
        myAccountLastname = (MaterialEditText) topView.findViewById(R.id.my_account_last_name_value);
        
        mGenderSpinner = ((CustomSpinner) topView.findViewById(R.id.my_account_gender_value));
        
        myAccountEmail = (MaterialEditText) topView.findViewById(R.id.my_account_email_value);
        // Email is shown but cannot be edited, and saveInfo never sends it.
        myAccountEmail.setEnabled(false);
        
        myAccountCurrentPassword = (MaterialEditText) topView.findViewById(R.id.my_account_current_password);
        myAccountNewPassword = (MaterialEditText) topView.findViewById(R.id.my_account_new_password);
        myAccountConfirmNewPassword = (MaterialEditText) topView.findViewById(R.id.my_account_confirm_new_password);
        myAccountCurrentPassword.setOnClickListener(this);
        myAccountNewPassword.setOnClickListener(this);
        myAccountConfirmNewPassword.setOnClickListener(this);
        
        mToggleCurrentPassword = topView.findViewById(R.id.my_account_toogle_current_password);
        mToggleCurrentPassword.setOnClickListener(this);
        mToggleNewPassword = topView.findViewById(R.id.my_account_toogle_new_password);
        mToggleNewPassword.setOnClickListener(this);
        mToggleConfirmNewPassword = topView.findViewById(R.id.my_account_toogle_confirm_new_password);
        mToggleConfirmNewPassword.setOnClickListener(this);
        
        ((LinearLayout)topView.findViewById(R.id.my_account_birthday_container)).setOnClickListener(this);
        mViewBirthday = (TextView)topView.findViewById(R.id.my_account_birthday_value);
        
        mDialCodeView = (MaterialEditText) topView.findViewById(R.id.my_account_phone_code);
        // The dial code field is disabled, so its value only changes through updateValues.
        mDialCodeView.setEnabled(false);
        mPhoneNumberView = (MaterialEditText) topView.findViewById(R.id.my_account_phone_value);
        mDialCodeView.setOnClickListener(this);
        mPhoneNumberView.setOnClickListener(this);
        
        TextView sellerNameTextView = (TextView) topView.findViewById(R.id.my_account_seller_name);
        // Empty text when there is no customer or the customer has no seller.
        sellerNameTextView.setText(CustomApplication.CUSTOMER != null 
                && CustomApplication.CUSTOMER.getSeller() != null ? CustomApplication.CUSTOMER.getSeller().getScreenName() : "");
        
        topView.findViewById(R.id.save_personal_info_button).setOnClickListener(this);
        
        // The parent is looked up in the activity's fragment manager by a tag built with
        // String.valueOf of the "parent_fragment" argument. The result is cast to
        // UserProfileFragment.
        Bundle arguments = getArguments();
        if(arguments != null){
            if(null != getBaseActivity()){
                if(null != getBaseActivity().getSupportFragmentManager()){
                    mParent = (UserProfileFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(arguments.getSerializable("parent_fragment")));
                }
            }
        }

        return topView;
    }
	
	@Override
	public void onResume() {
        super.onResume();
        // Handles a successful save that arrived while the screen was closing. The back press is
        // posted so it runs after onResume finishes.
        if(mSuccessfullyEditAccount){
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });
        }
        
        // Cleared at once so the deferred back press is posted only once.
        mSuccessfullyEditAccount = false;
        getBaseActivity().hideSoftKeyboard();
		
		// Fetches the settings only while none are loaded. The loading indicator is hidden in
		// onSuccessEvent or onErrorEvent.
		if(mUserAccountSettings == null) {
			getBaseActivity().showLoading(false);
			RequestManager.newRequest(new CustomerAccountSettingsRequest()).setCallback(mResponseCallback).execute();
		}
		trackScreenView();
		// Runs the crop that onActivityResult scheduled for request code 4.
		if(mStartCameraAppToCropPhoto){
            startCameraAppToCropPhoto(mPathToFile);
		}
		// Runs the upload that onActivityResult scheduled for request code 1.
		if(mProcessUploadAndShowNewPhoto){
			processUploadAndShowNewPhoto(mRequestCode);
		}
        // Cleared last, so a success arriving from here on can navigate back directly.
        mIsClosing = false;
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String uriString;

        if (resultCode == Activity.RESULT_OK) {
            // The camera wrote into sPhotoFile. Processing is deferred to onResume through the
            // flag and the stored code.
            if (requestCode == 1) {
                Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                mRequestCode = requestCode;
				mProcessUploadAndShowNewPhoto = true;
            } else if (requestCode == 4) {
                Log.d(TAG, "PHOTO camera app created file here: " + sPhotoFile);
                mPathToFile = sPhotoFile.getAbsolutePath();
                mStartCameraAppToCropPhoto = true;
                
            } else if((requestCode == 2 || requestCode == 5) && null != data) {
                if (null != data.getData()) {
                    final Uri imageUri;
                    imageUri = data.getData();
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                    // Asks the content provider for the file path column of the picked image. A
                    // provider that has no local file can return null here.
                    Cursor cursor = getBaseActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    final String imagePath;
                    try {
                        cursor.moveToFirst();
                        imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    } finally {
                        cursor.close();
                    }
                    
                    uriString = imageUri.toString();
                    // With a local path, code 5 crops and code 2 uploads directly. Without one,
                    // the image is read through the content URI below.
                    if (null != imagePath) {
                        if (requestCode == 5) {	//crop a image
                            // Paths containing googleusercontent.com are downloaded by the image
                            // loader first. The bitmap is written as a JPEG at quality 75 into a
                            // new Pictures temp file, and that file is then cropped. Load errors
                            // and cancels do nothing.
                            if (imagePath.contains("googleusercontent.com")) {
                                RocketImageLoader.getInstance().preload(imagePath, new RocketImageLoader.RocketImageLoaderListener() {
									
									@Override
									public void onLoadedSuccess(Bitmap bitmap) {
										try {
											File tempImageFile = createTempImageFile();
                                            FileOutputStream fos = new FileOutputStream(tempImageFile);
									        // sPhotoFile and the crop path are updated only when
									        // compress reports success, and the crop starts right
									        // away from this callback.
									        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75,fos )) {
									        	 setPhotoFile(tempImageFile);
									        	 mPathToFile = tempImageFile.getAbsolutePath();
									        	 startCameraAppToCropPhoto(mPathToFile);
									        }
									        fos.flush();
									        fos.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									
									@Override
									public void onLoadedError() {}
									
									@Override
									public void onLoadedCancel(String imageUri) {}
								});
                                // Returns early because the rest of the work happens in the loader
                                // callback.
                                return;
                    		}
                            // The crop app starts 300 ms after this result is handled, through a
                            // posted Runnable.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "PHOTO gallery returned following path: " + imagePath);
                                    startCameraAppToCropPhoto(imagePath);
                                }
                            }, 300);
                        } else { //get image file path and upload directly
                        	
                        	// Same download-to-temp-file step as above, but the file is processed
                        	// for upload with the original request code instead of being cropped.
                        	if (imagePath.contains("googleusercontent.com")) {
                                RocketImageLoader.getInstance().preload(imagePath, new RocketImageLoader.RocketImageLoaderListener() {
									
									@Override
									public void onLoadedSuccess(Bitmap bitmap) {
										try {
											File tempImageFile = createTempImageFile();
                                            FileOutputStream fos = new FileOutputStream(tempImageFile);
									        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75,fos )) {
									        	 setPhotoFile(tempImageFile);
									        	processUploadAndShowNewPhoto(requestCode);
									        }
									        fos.flush();
									        fos.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									
									@Override
									public void onLoadedError() {}
									
									@Override
									public void onLoadedCancel(String imageUri) {}
								});
                                return;
                    		}
                        	
                            // The local gallery file is used directly as the source, and
                            // processUploadAndShowNewPhoto re-encodes it into internal storage.
                            setPhotoFile(new File(imagePath));
                            processUploadAndShowNewPhoto(requestCode);
                        }
                    } else if (null != uriString) {
                        Bitmap bitmap;
                        File savedFile;
                        
                        try {
                            InputStream galleryStream = getBaseActivity().getContentResolver().openInputStream(Uri.parse(uriString));
                            try {
                                bitmap = BitmapFactory.decodeStream(galleryStream, null, null);
                            } finally {
                                galleryStream.close();
                            }
                            if (null == bitmap) { // not a picture: shown as an unreadable one
                                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                                return;
                            }
                            // This first copy becomes sPhotoFile, which is the crop input for code
                            // 5 and the source for the upload below.
                            sPhotoFile = saveFileFromBmpInternalStorage(bitmap);
                            // Code 5 crops the internal-storage copy 300 ms later.
                            if (requestCode == 5) {	//crop image
                                new Handler().postDelayed(new Runnable() {
                                    
									@Override
                                    public void run() {
                                        startCameraAppToCropPhoto(sPhotoFile.getAbsolutePath());
                                    }
                                }, 300);
                            } else {	//get image file path and upload directly
                                // The bitmap is saved a second time, and this copy is the one
                                // size-checked, and kept as mLastSavedImageFile only if it passes. The upload limit
                                // and the minimum resolution both come from the current country.
                                savedFile = saveFileFromBmpInternalStorage(bitmap);
                                long pictureFileSize = savedFile.length();
                                if (pictureFileSize > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE, TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(), true)), true);
                                } else {
                                    int pictureWidth = BitmapUtils.getPictureWidth(savedFile);
                                    int pictureHeight = BitmapUtils.getPictureHeight(savedFile);

                                    if (pictureWidth < CustomApplication.INSTANCE.getCountry().getProductResolution().getWidth()
                                            || pictureHeight < CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight()) {
                                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_MIN_RESOLUTION, CustomApplication.INSTANCE.getCountry().getProductResolution().getHeight()), true);
                                    } else {
                                        mLastSavedImageFile = savedFile;
                                        setPhotoFile(sPhotoFile);
                                        processUploadAndShowNewPhoto(requestCode);
                                    }
                                }
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                        }
                    } else {
                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
                    }
                } else {
                    Log.e(TAG, "Gallery returned an empty result!");
                }
            } else if (requestCode == 3) {
                processUploadAndShowNewPhoto(requestCode);
            } else {
                Log.e(TAG, "onActivityResult data is null!!");
            }
        } else {
            Log.e(TAG, "onActivityResult action canceled");
        }
    }

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mIsClosing = true;
        outState.putParcelable("customer", CustomApplication.CUSTOMER);
        if(sPhotoFile != null) {
            outState.putSerializable("current_file", sPhotoFile);
        }
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills the form from mUserAccountSettings, builds the gender adapter, parses the birthday,
	 * sets up the phone fields and loads the profile picture. It is called only after the settings
	 * request succeeds.
	 */
	private void updateValues() {
		CustomerAccountInfo.CustomerInfo customerInfo = mUserAccountSettings.getCustomerInfo();

		// Empty or null values leave the field as it is, so local edits survive a refresh that
		// returns blanks.
		if(customerInfo.getFirstName() != null && !customerInfo.getFirstName().isEmpty()) {
			myAccountFirstname.setText(customerInfo.getFirstName());
		}

		if(customerInfo.getLastName() != null && !customerInfo.getLastName().isEmpty()) {
			myAccountLastname.setText(customerInfo.getLastName());
		}

		if(customerInfo.getEmail() != null && !customerInfo.getEmail().isEmpty()) {
			myAccountEmail.setText(customerInfo.getEmail());
		}

		// Recreated on every call, so positions always match the adapter built below.
		mGenderOptions = new ArrayList<GenericObject>();
		mGenderOptions.add(new GenericObject("male", getResources().getString(R.string.STRING_MALE)));
		mGenderOptions.add(new GenericObject("female", getResources().getString(R.string.STRING_FEMALE)));

		// Finds the display label for the stored gender id, ignoring case. An unknown or missing
		// gender falls back to the generic gender prompt as the adapter label.
		String gender = customerInfo.getGender();
		String genderLabel = null;
		for(GenericObject genderOption : mGenderOptions){
			if(gender != null && gender.equalsIgnoreCase(genderOption.getId())){
				genderLabel = genderOption.getName();
			break;
			}
		}
		if(genderLabel == null || genderLabel.isEmpty()){
			genderLabel = getResources().getString(R.string.STRING_MY_ACCOUNT_GENDER_STRING);
		}

		final GenderSpinnerAdapter genderAdapter = new GenderSpinnerAdapter(getBaseActivity(), genderLabel, mGenderOptions);
		mGenderSpinner.setAdapter(genderAdapter);
		// With no user choice, position mGenderOptions.size() (2) is selected. That is past both
		// options, so the gender listener ignores it.
		if(-1 != mCurrentGenderPosition){
			mGenderSpinner.setSelection(mCurrentGenderPosition);
		} else {
			mGenderSpinner.setSelection(mGenderOptions.size());
		}
		mGenderSpinner.setEnabled(true);
		mGenderSpinner.setClickable(true);
		mGenderSpinner.setOnItemSelectedListener(mOnGenderSelectedListener);

		
		// A missing birthday, or one without dashes, leaves today's date in the fields, so the
		// picker opens on today, and only the hint is shown.
		if(customerInfo.getBirthday() != null && !customerInfo.getBirthday().isEmpty()){			

			//2006-11-30
			String birthday = customerInfo.getBirthday();
			// Expects year-month-day. For "2006-11-30" the split gives day 30, month 11 and year
			// 2006. setFormBirthday(30, 10, 2006) then stores the zero-based month 10 and shows
			// "30 / 11 / 2006".
			if (!birthday.isEmpty() && birthday.split("-").length > 1){
				mBirthdayDay = Integer.parseInt(birthday.split("-")[2]);
				mBirthdayMonth = Integer.parseInt(birthday.split("-")[1]);
				mBirthdayYear = Integer.parseInt(birthday.split("-")[0]);

				// The month is converted to zero-based here. setFormBirthday overwrites
				// mBirthdayMonth with that value.
				setFormBirthday(mBirthdayDay, mBirthdayMonth - 1, mBirthdayYear);
			} else {
				// The fields take today's date so that the date picker opens on it.
				final Calendar calendar = Calendar.getInstance();
				mBirthdayYear = calendar.get(Calendar.YEAR);
				mBirthdayMonth = calendar.get(Calendar.MONTH);
				mBirthdayDay = calendar.get(Calendar.DAY_OF_MONTH);

				mViewBirthday.setHint(getResources().getString(R.string.STRING_MY_ACCOUNT_BIRTHDAY_STRING));
			}
		} else {
			final Calendar calendar = Calendar.getInstance();
			mBirthdayYear = calendar.get(Calendar.YEAR);
			mBirthdayMonth = calendar.get(Calendar.MONTH);
			mBirthdayDay = calendar.get(Calendar.DAY_OF_MONTH);

			mViewBirthday.setHint(getResources().getString(R.string.STRING_MY_ACCOUNT_BIRTHDAY_STRING));
		}

		// When both the phone and the dial code exist, both fields and both initial values are
		// filled. If only the dial code is missing, the country code is used as the dial code. If
		// a dial code exists but the phone is null, neither branch runs, and mInitialPhone stays
		// null.
		if(customerInfo.getPhoneNumber() != null && customerInfo.getDialCode() != null && !customerInfo.getDialCode().isEmpty()) {
			mDialcode = customerInfo.getDialCode();
			mInitialDialcode = mDialcode;
			mPhone = customerInfo.getPhoneNumber();
			mInitialPhone = mPhone;

			mPhoneNumberView.setText(mPhone);
			mDialCodeView.setText(mDialcode);
		} else if(customerInfo.getDialCode() == null || customerInfo.getDialCode().isEmpty()) {
			mDialcode = CustomApplication.INSTANCE.getCountry().getCountryCode();
			mInitialDialcode = mDialcode;
			
			mDialCodeView.setText(mDialcode);
		}
        
		// The loading indicator is hidden again in each loader outcome. On success the avatar and
		// the header background are shown.
		if(null != customerInfo.getProfilePictureUrl()) {
			RocketImageLoader.getInstance().loadImage(customerInfo.getProfilePictureUrl(), mAccountAvatarImageview, false, new RocketImageLoader.RocketImageLoaderListener() {

				@Override
				public void onLoadedSuccess(final Bitmap bitmap) {
					showAvatar(bitmap, null);
					getBaseActivity().hideLoading();
				}

				@Override
				public void onLoadedError() {
					getBaseActivity().hideLoading();
				}

				@Override
				public void onLoadedCancel(String imageUri) {
					getBaseActivity().hideLoading();
				}
			});
		}
		// Timing event stamped with the moment the form was filled.
		Bundle trackingBundle = new Bundle();
		String label = "MyAccount";
		trackingBundle.putString("screen_name", label);
		trackingBundle.putLong("begin_time",
				System.currentTimeMillis());
		TrackingManager.trackTiming(TrackingManager.TrackingScreen.MY_ACCOUNT, trackingBundle);
	}

	/**
	 * A non-null bitmap is set on the header unchanged. Only the null case falls back to the app
	 * logo, run through applyBlurEffect with radius 10.
	 */
	private void applyBlurEffectToAvatarHeader(Bitmap avatarBitmap) {
		if(null == avatarBitmap) {
			avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
            avatarBitmap = ViewUtils.applyBlurEffect(getBaseActivity(), avatarBitmap, 10);
		}
		
		mAccountBackgroundImageview.setImageBitmap(avatarBitmap);
		mAccountBackgroundImageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Dispatches every click registered in onCreateView: password visibility toggles, the birthday
	 * picker, save, resetting field error styling, and the photo picker.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each toggle flips its flag and mirrors it into the button's selected state.
		// HideReturnsTransformationMethod shows the password text, and
		// PasswordTransformationMethod masks it.
		if(v.getId() == R.id.my_account_toogle_current_password) {
			mViewCurrentPassword = !mViewCurrentPassword;
			mToggleCurrentPassword.setSelected(mViewCurrentPassword);
			if(mViewCurrentPassword) {
				myAccountCurrentPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				myAccountCurrentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		} else if (v.getId() == R.id.my_account_toogle_new_password) {
			mViewNewPassword = !mViewNewPassword;
			mToggleNewPassword.setSelected(mViewNewPassword);
			if(mViewNewPassword) {
				myAccountNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				myAccountNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}  else if (v.getId() == R.id.my_account_toogle_confirm_new_password) {
			mViewConfirmNewPassword = !mViewConfirmNewPassword;
			mToggleConfirmNewPassword.setSelected(mViewConfirmNewPassword);
			if(mViewConfirmNewPassword) {
				myAccountConfirmNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				myAccountConfirmNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		} else if (id == R.id.my_account_birthday_container) {
			final DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
						int dayOfMonth) {
					
					// Compared with the zero-based month the picker reports. Picking the same day,
					// month and year leaves modifiedBirthday unchanged, so the birthday is not
					// sent.
					if(	dayOfMonth != mBirthdayDay ||
						year != mBirthdayYear ||
						monthOfYear != mBirthdayMonth){
						modifiedBirthday = true;
					}
					setFormBirthday(dayOfMonth, monthOfYear, year);
				}
			};
			DatePickerDialog dialog = DatePickerDialog.newInstance(callBack, mBirthdayYear, mBirthdayMonth, mBirthdayDay);
			dialog.setYearRange(1900, Calendar.getInstance().get(Calendar.YEAR));
			if (isFragmentUIActive())
				dialog.show(getBaseActivity().getSupportFragmentManager(), null);
		} else if (id == R.id.save_personal_info_button) {
			saveInfo();
		} else if (id == R.id.my_account_current_password) {
			// Tapping a field clears any error styling that showEmptyError or showError put on it.
			restoreInitialView(v);
		} else if (id == R.id.my_account_confirm_new_password) {
			restoreInitialView(v);
		} else if (id == R.id.my_account_new_password) {
			restoreInitialView(v);
		} else if (id == R.id.my_account_phone_code) {
			restoreInitialView(v);
			((EditText)v).setHint(R.string.STRING_USERVALIDATION_CODE_HINT);
		} else if (id == R.id.my_account_phone_value) {
			restoreInitialView(v);
			((EditText)v).setHint(R.string.STRING_USERVALIDATION_PHONE_HINT);
		} else if (id == R.id.edit_profile_picture_button) {
	        showChooseCamOrGallBottomSheet();
        }
	}

	/**
	 * Collects only the changed fields into form data and sends the edit request. If nothing
	 * changed, it goes back instead. Password validation failures return early, before the request
	 * and the tracking event.
	 */
	private void saveInfo() {
		getBaseActivity().hideSoftKeyboard();
		ContentValues values = new ContentValues();

		final String currentPassword = myAccountCurrentPassword.getText().toString();
		final String newPassword = myAccountNewPassword.getText().toString();
		final String confirmPassword = myAccountConfirmNewPassword.getText().toString();

		// Password fields are checked only when the current or the new password is filled. Both
		// must then be non-empty, and the confirmation must equal the new password, or the method
		// stops.
		if(!currentPassword.isEmpty() || !newPassword.isEmpty()){
			if(validateFieldString(myAccountCurrentPassword, R.string.STRING_MY_ACCOUNT_CURRENT_PASSWORD_ERROR_STRING)){
				if(validateFieldString(myAccountNewPassword, R.string.STRING_MY_ACCOUNT_NEW_PASSWORD_ERROR_STRING)){
					if(matchStrings(newPassword, myAccountConfirmNewPassword, R.string.STRING_MY_ACCOUNT_PASSWORD_MISMATCH_ERROR_STRING)){
						values.put("EditAccountForm[password]", currentPassword);
						values.put("EditAccountForm[new_password]", newPassword);
						values.put("EditAccountForm[repeat_password]", confirmPassword);						
					} else {
						return;
					}
				} else{
						return;
				}

			} else {
				return;
			}
		}

		// The gender is sent only after a real spinner choice.
		if(mGender != null && !mGender.isEmpty() && modifiedGender){
			values.put("EditAccountForm[gender]", mGender);
		}
		
		String firstName = myAccountFirstname.getText().toString();
		// Names are sent when non-empty and different from the server value, ignoring case. A
		// case-only change such as "ana" to "Ana" is therefore not sent.
		if(!firstName.isEmpty() && !firstName.equalsIgnoreCase(mUserAccountSettings.getCustomerInfo().getFirstName())){
			values.put("EditAccountForm[first_name]", firstName);
		}
		
		String lastName = myAccountLastname.getText().toString();
		if(!lastName.isEmpty() && !lastName.equalsIgnoreCase(mUserAccountSettings.getCustomerInfo().getLastName())) {
			values.put("EditAccountForm[last_name]", lastName);
		}
		
		// The month is stored zero-based, so it is sent plus one. Picking 30 Nov 2006 sends day
		// 30, month 11 and year 2006.
		if(modifiedBirthday){
			values.put("EditAccountForm[day]", mBirthdayDay);
			values.put("EditAccountForm[month]", mBirthdayMonth + 1);
			values.put("EditAccountForm[year]", mBirthdayYear);
		}

		// Added on devices without a SIM. This alone makes the form non-empty, so such devices
		// always send a request.
		if(!Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())){
			values.put("EditAccountForm[send_email]", 1);
		}

		// Reads the current field text back into the phone fields before comparing it with the
		// initial values.
		mDialcode = mDialCodeView.getText().toString();
		mPhone = mPhoneNumberView.getText().toString();

		// The phone is sent when it is non-empty and either no initial value exists or the dial
		// code or number differs, ignoring case. With no initial phone, any typed number is sent.
		if((mInitialDialcode == null || mInitialPhone == null 
				|| !mInitialDialcode.equalsIgnoreCase(mDialcode) || !mInitialPhone.equalsIgnoreCase(mPhone)) 
						&& !mPhone.isEmpty()){
			modifiedPhone = true;
			values.put("EditAccountForm[dial_code]", mDialcode);
			values.put("EditAccountForm[phone]", mPhone);
		}
		// Attaches the internal-storage photo that passed the size check.
		if (mLastSavedImageFile != null) {
			values.put("image", mLastSavedImageFile.getAbsolutePath());
		}
		// The response goes to onSuccessEvent or onErrorEvent through mResponseCallback.
		if(values.size() > 0){
			Bundle extras = new Bundle();
			extras.putParcelable("form_data", values);
			getBaseActivity().showLoading(false);
			RequestManager.newRequest(new CustomerEditAccountSettingsRequest()).setParameters(extras).setCallback(mResponseCallback).execute();
		} else if(values.size() == 0){
			getBaseActivity().onBackPressed();
		}
		
		// Tracked after both branches, so a save without changes is also counted.
		trackingEditPersonalInformation();
	}

	/**
	 * Returns false and shows the given error hint when the field is empty. No other content check
	 * is made.
	 */
	private boolean validateFieldString(EditText editText, int hintMsg){
		boolean isValid = true;
		String text = editText.getText().toString();
		if(text.isEmpty()) {
			showEmptyError(editText, hintMsg);
			isValid = false;
		}
		return isValid;

	}	

	/**
	 * On a mismatch, the field is cleared so the error hint becomes visible in place of the text.
	 */
	private boolean matchStrings(String text, EditText editText, int hintMsg){
		boolean isValid = true;
		if(!text.equals(editText.getText().toString())){
			editText.setText("");
			showEmptyError(editText, hintMsg);
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Marks the field as errored: it is selected, loses focusability so the hint stays visible,
	 * and gets the error hint text and color. restoreInitialView undoes this.
	 */
	private void showEmptyError(View view, int hintMsg){
		view.setSelected(true);
		view.setFocusable(false);
		((EditText)view).setHint(hintMsg);
		((EditText)view).setHintTextColor(0xFFE31711);
	}
	
	/**
	 * Same error styling as showEmptyError but keeps the current hint text. It is used for
	 * server-reported password errors.
	 */
	private void showError(View view){
		view.setSelected(true);
		view.setFocusable(false);
		((EditText)view).setHintTextColor(0xFFE31711);
	}
	
	/**
	 * Stores the date with a zero-based month and shows it as day / two-digit month / year.
	 * monthOfYear must be 0 to 11 because it indexes the months array, so (5, 0, 1990) shows "5 /
	 * 01 / 1990".
	 */
	private void setFormBirthday(int dayOfMonth, int monthOfYear, int year) {
		mBirthdayDay = dayOfMonth;
		mBirthdayMonth = monthOfYear;
		mBirthdayYear = year;

		//d / MM / yyyy
		String[] months = {"01", "02", "03", "04", "05", "06", "07", "08", "09","10","11","12"};
		mViewBirthday.setText(dayOfMonth + " / "+ months[monthOfYear] +" / "+year);

	}
	
	/**
	 * Makes the field focusable and unselected again, focuses it, and sets the normal hint color,
	 * undoing the error styling.
	 */
	private void restoreInitialView(View view){
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setSelected(false);
		view.requestFocus();
		((EditText)view).setHintTextColor(0xFF747474);
	}
	
	/**
	 * Copies the server's gender into the global customer. No other account field is copied here.
	 */
	public static void updateLocalCustomerInfo(CustomerAccountInfo responseSettings) {
		updateGender(responseSettings.getCustomerInfo().getGender());
	}

	/**
	 * Maps "male" and "female", ignoring case, to the matching enum. Any other non-null value
	 * becomes CustomerGender.Gender. A null value leaves the customer's gender unchanged.
	 */
	public static void updateGender(String updatedGender) {
		if(null != updatedGender) {
			CustomerGender gender = CustomerGender.Gender;
			if(updatedGender.equalsIgnoreCase("male")) {
				gender = CustomerGender.Male;
			} else if(updatedGender.equalsIgnoreCase("female")) {
				gender = CustomerGender.Female;
			}
			
			CustomApplication.CUSTOMER.setGender(gender);
		}
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		switch (request.getEventType()) {
		case CHANGE_ACCOUNT_SETTINGS:
			// The edit response becomes the app-wide customer.
			CustomApplication.setCustomer(((CustomerEditAccountSettingsRequest)request).getResponse());
			boolean backPressed = false;
			getBaseActivity().displayInformationMessage(getBaseActivity().getResources().getString(R.string.STRING_MY_ACCOUNT_SUCCESS_STRING), false);
			getBaseActivity().hideLoading();
			// While the UI is active and not closing, back is posted after 500 ms so the success
			// message can appear first. Otherwise the back press waits for the next onResume.
			if(isFragmentUIActive() && !mIsClosing){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getBaseActivity().onBackPressed();
					}
				}, 500);
				backPressed = true;
			} else {
				mSuccessfullyEditAccount = true;
				backPressed = true;
			}
			
			if(null != mParent){
				mParent.sendValuesToFragment(UserProfileFragment.ProfileActions.ACTION_REFRESH.ordinal(), null);
				
				// When a parent exists, it is refreshed and back is posted only if the branch
				// above did not post or defer it already. This avoids a second back press that would pop an
				// extra screen.
				if(!backPressed){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getBaseActivity().onBackPressed();
						}
					}, 500);
				}
			}
			break;
		// Order matters: the global gender is updated before updateValues builds the form, and the
		// level and drawer are refreshed afterwards.
		case GET_CUSTOMER_ACCOUNT_SETTINGS:
			mUserAccountSettings = ((CustomerAccountSettingsRequest) request).getResponse();
			updateLocalCustomerInfo(mUserAccountSettings);
			updateValues();
			updateUserLevelStatus(mUserAccountSettings);
			getBaseActivity().hideLoading();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle bundle = request.getResponseBundle();
		boolean handled = false;
		if(getBaseActivity().handleErrorResponse(bundle)) {
			handled = true;
		} else {
			// Only REQUEST_ERROR that is not a network error reaches the validation branch below.
			if(request.getErrorCode().isNetworkError() || ErrorCode.REQUEST_ERROR != request.getErrorCode()) {
				getBaseActivity().showGenericError(bundle);
			} else {
				HashMap<String, List<String>> messages = (HashMap<String, List<String>>) bundle.getSerializable("responseerrormessage");
				ArrayList<String> keys = (ArrayList<String>) messages.get("error_keys");
				StringBuilder message = new StringBuilder();
				// Joins the "validate" messages with ", ". For ["Wrong password", "Too short"] the
				// message is "Wrong password, Too short".
				if(!messages.isEmpty() && messages.get("validate") != null) {
					boolean putSeparator = false;
					for(String mess : messages.get("validate")) {
						if(putSeparator) {
							message.append(", ");
						}
						message.append(mess);
						putSeparator = true;
					}
				}
				// Only the first matching key is marked: "password" wins over "new_password".
				if(message.length() > 0 && keys != null) {
					if(keys.contains("password")) {
						showError(myAccountCurrentPassword);
					} else if(keys.contains("new_password")) {
						showError(myAccountNewPassword);
					}
				}
				Bundle bundleGA = new Bundle();
				String label = "";
				String category = "MyAccount";
				String action = "PersonalDataError";
				// The label lists every key of the error map followed by ";", such as
				// "validate;error_keys;". The order follows HashMap iteration.
				for(String key : messages.keySet()) {
					label += key + ";";
				}
				bundleGA.putString("category", category);
				bundleGA.putString("action", action);
				bundleGA.putString("label", label);

				TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ACCOUNT_DETAILS_FAILED,bundleGA);
				
				getBaseActivity().hideGenericErrorView();
				getBaseActivity().displayInformationMessage(message.toString(), true);

			}
			getBaseActivity().hideLoading();
			handled = true;
		}
		return handled;
	}
    
    /**
     * Copies the server's user level into the global customer and redraws the drawer so it shows
     * the new level.
     */
    private void updateUserLevelStatus(CustomerAccountInfo userAccountSettings) {
        CustomApplication.CUSTOMER.setLevel(userAccountSettings.getCustomerInfo().getLevel());
        getBaseActivity().redrawNavigationDrawer();
    }
    
    // bottom sheet to choose from gallery or camera
    private void showChooseCamOrGallBottomSheet() {
        GenericListOptionsBottomSheetFragment genericListOptionsBottomSheetFragment =
                new GenericListOptionsBottomSheetFragment();
        genericListOptionsBottomSheetFragment.setOnItemClickListener(mOnPhotBottomSheetItmClkListener);
        Bundle args = new Bundle();
        ArrayList<GenericObject> items = new ArrayList<GenericObject>();
        // The row order here must match the position switch in mOnPhotBottomSheetItmClkListener.
        items.add(new GenericObject("0", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE_AND_CROP)));
        items.add(new GenericObject("1", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH_AND_CROP)));
        items.add(new GenericObject("2", getString(R.string.STRING_PRODUCT_PHOTOS_TAKE)));
        items.add(new GenericObject("3", getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH)));
        args.putParcelableArrayList("items_key", items);
        genericListOptionsBottomSheetFragment.setArguments(args);

        mBottomSheet = CustomBottomSheet.newInstance(getBaseActivity());
        mBottomSheet.setFragmentContent(genericListOptionsBottomSheetFragment);
        mBottomSheet.show(getFragmentManager(), "select_cam_or_gallery");
    }
    
    /**
     * Stores the code for the hint dialog. Codes 1 and 2 show the crop hint unless "don't show
     * again" is set, and otherwise launch at once. Codes 4 and 5 always launch directly, and any
     * other code does nothing.
     */
    private void showHintCropPhotDialogLaunchAct(int requestCode) {
        REQUEST_CODE_TO_USE_AFTER_SHOWING_HINT_DIALOG = requestCode;
        SharedPreferences sharedPreferences = CustomApplication.INSTANCE.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        switch (requestCode) {
            case 1:
            case 2:
                boolean dontShowAgain = sharedPreferences.getBoolean("dont_show_tip_crop_photos_again", false);
                if (!dontShowAgain) {
                	HintCropPhotosDialogFragment hintCropPhotosDialogFragment = new HintCropPhotosDialogFragment();
                    hintCropPhotosDialogFragment.setOnFragmentClickListener(mOnClkListenerHintCropPhotDialog);
                    hintCropPhotosDialogFragment.setOnFragmentCancelListener(mOnCancelListHintCropPhotDialog);
                    hintCropPhotosDialogFragment.setArguments(new Bundle());
                    hintCropPhotosDialogFragment.show(getBaseActivity().getSupportFragmentManager(), "hint_crop_photos_dialog");
                } else {
                    launchTakeOrPickPhotoApps(requestCode);
                }
                break;
            case 4:
            case 5:
                launchTakeOrPickPhotoApps(requestCode);
                break;
        }
    }
    
    /**
     * Codes 1 and 4 open the camera, and 2 and 5 open the gallery. Any other code does nothing.
     */
    private void launchTakeOrPickPhotoApps(int requestCode) {
        switch (requestCode) {
            case 1:
            case 4:
                takePhotoUsingNativeCameraApp(requestCode);
                break;
            case 2:
            case 5:
                choosePhotoUsingGallery(requestCode);
                break;
        }
    }
    
    /**
     * Starts the camera app only if one can handle the capture intent. The photo is written into a
     * new Pictures temp file, which becomes sPhotoFile before launch.
     */
    private void takePhotoUsingNativeCameraApp(int requestCode) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            try {
                // Flagged before launching. The flag is reset only if creating the file or
                // starting the app throws.
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
                File photoFile = createTempImageFile();
                setPhotoFile(photoFile);
                // Passes the output location as a file URI built from sPhotoFile, which
                // onActivityResult later reads.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
                startActivityForResult(takePhotoIntent, requestCode);
            } catch (Exception e) {
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
                e.printStackTrace();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_SDCARD), true);
            }
        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_CAMERA_APP), true);
        }
    }
    
    /**
     * Opens the gallery picker for external images with the given code, or shows a message when no
     * app can handle the pick intent.
     */
    private void choosePhotoUsingGallery(int requestCode) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (galleryIntent.resolveActivity(getBaseActivity().getApplicationContext().getPackageManager()) != null) {
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            startActivityForResult(galleryIntent, requestCode);
        } else {
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NO_NATIVE_GALLERY_APP), true);
        }
    }
    
    /**
     * Creates an empty, uniquely named JPEG in the public Pictures folder, creating the folder
     * first if needed. The mkdirs result is only logged.
     */
    private File createTempImageFile() throws IOException {
        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!picturesFolder.exists()) {
            boolean dirCreated = picturesFolder.mkdirs();
            Log.d("createTempImageFile", String.valueOf(dirCreated));
        }
        // createTempFile adds its own unique part between the "JPG_"-plus-timestamp prefix and
        // ".jpg", so two calls in the same second still give different files.
        return File.createTempFile(createUniqueFilename(false), /* prefix */
                ".jpg", /* suffix */
                picturesFolder /* directory */
        );
    }
    
    /**
     * Static because sPhotoFile is static. Every instance shares the same pending file.
     */
    private static void setPhotoFile(File file) {
        sPhotoFile = file;
    }
    
    /**
     * Timestamp to the second in Locale.US. With isJpeg true the name ends in ".jpg". Two calls
     * within the same second return the same name.
     */
    private String createUniqueFilename(boolean isJpeg) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "JPG_" + timeStamp + (isJpeg ? ".jpg" : "");
    }
    
    /**
     * Maps the request code to its tracking action. A code other than 1, 2, 4 or 5 sends an empty
     * action.
     */
    private void trackAddPhotoOption(int requestCode) {
        Bundle trackingBundle = new Bundle();
        String category = "photoUpload";
        String action = "";
        switch (requestCode) {
            case 1: {
            	action = getString(R.string.ga_photo_camera);
                break;
            }
            case 4: {
            	action = getString(R.string.ga_photo_camera_crop);
                break;
            }
            case 2: {
            	action = getString(R.string.ga_photo_gallery);
                break;
            }
            case 5: {
            	action = getString(R.string.ga_photo_gallery_crop);
                break;
            }
        }
        trackingBundle.putString("category", category);
		trackingBundle.putString("action", action);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_ADD_PHOTO_CROP_OPTION, trackingBundle);
    }
    
    /**
     * Action tells whether the user chose to crop, and label tells whether "don't show again" was
     * checked.
     */
    private void trackCropHintEvent(boolean isUserGoingForward, boolean isFlaggedAsDontShowAgain) {
    	Bundle trackingBundle = new Bundle();
    	String category = "CropTip";
    	String action = isUserGoingForward ? getString(R.string.ga_crop_tip_accepted)
                : getString(R.string.ga_crop_tip_ignored);
    	String label = isFlaggedAsDontShowAgain ? getString(R.string.ga_crop_tip_check)
                : getString(R.string.ga_crop_tip_no_check);
		trackingBundle.putString("category", category);
		trackingBundle.putString("action", action);
		trackingBundle.putString("label", label);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CROP_TIP, trackingBundle);
    }
    
    /**
     * Screen-view event sent on every onResume.
     */
    private void trackScreenView() {
		Bundle trackingBundle = new Bundle();
		String label = "Settings Account";
		trackingBundle.putString("screen_name", label);
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.MY_ACCOUNT, trackingBundle);
	}
    
    /**
     * Opens the system crop activity for the image with a 1:1 aspect ratio. The output is scaled
     * to a square of the country's largest product image size and written into a new temp file
     * that becomes sPhotoFile, and the result returns as request code 3.
     */
    private void startCameraAppToCropPhoto(String imagePath) {
        // For a size of 800, the output is 800 by 800 pixels.
        int size = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", size);
        cropIntent.putExtra("outputY", size);
        try {
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
            File tmpFile = createTempImageFile();
            setPhotoFile(tmpFile);
            Log.d(TAG, "Camera  app going to crop to: " + size + ", the following image file path: " + sPhotoFile);
            // return-data false makes the crop app write to EXTRA_OUTPUT instead of returning the
            // bitmap in the Intent.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sPhotoFile));
            startActivityForResult(cropIntent, 3);
        } catch (Exception e) {
            e.printStackTrace();
            CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
        }
		// Cleared whether or not the launch worked, so onResume does not retry the crop.
		mStartCameraAppToCropPhoto = false;
    }
    
    /**
     * Decodes sPhotoFile, re-encodes it into internal storage and checks the country size limit. A
     * file within the limit becomes mLastSavedImageFile and is shown as the avatar. Any exception
     * shows the "not accessible" message, and the deferred-upload flag is always cleared.
     */
    private void processUploadAndShowNewPhoto(int requestCode) {
        try {
            Bitmap bitmap;
            ContentResolver cr = getBaseActivity().getContentResolver();
            InputStream inputStream = cr.openInputStream(Uri.fromFile(sPhotoFile));
            try {
                // Raw camera and gallery photos (codes 1 and 2) are downsampled to the country's
                // largest image size. Cropped results and other codes are decoded from the stream
                // at full size.
                if (requestCode == 1 || requestCode == 2) {
                    int size = CustomApplication.INSTANCE.getCountry().getResolutionBiggestProductImage();
                    bitmap = BitmapUtils.decodeSampledBitmapFromStream(getBaseActivity(), sPhotoFile, size, size);
                } else {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } finally {
                inputStream.close();
            }

            // Re-encodes the photo as a quality-50 JPEG in internal storage. This copy is the one
            // that is measured and uploaded.
            File savedFile = saveFileFromBmpInternalStorage(bitmap);
            long pictureFileSize = savedFile.length();
            
            // Files over the country upload limit are rejected with a message and are not kept
            // as mLastSavedImageFile.
            if (pictureFileSize > CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes()) {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_MAX_FILE_SIZE, TextUtils.humanReadableByteCount(CustomApplication.INSTANCE.getCountry().getImageUploadSizeInBytes(), true)), true);
            } else {
                // The avatar is decoded from the saved file at the create-product square size.
                mLastSavedImageFile = savedFile;
                getBaseActivity().showLoading(false);
                int squareSize = getResources().getDimensionPixelSize(R.dimen.create_product_fragment_image_square_size);
                Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(savedFile, squareSize, squareSize);
				showAvatar(bmp, null);
                getBaseActivity().hideLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), true);
        }
		// Cleared after success or failure, so onResume does not process the same photo twice.
		mProcessUploadAndShowNewPhoto = false;
    }
    
    /**
     * Saves the bitmap under a "JPG_<timestamp>.jpg" name in the app's private file storage.
     */
    private File saveFileFromBmpInternalStorage(Bitmap bitmap) {
        String filename = createUniqueFilename(true);
        return saveFile(getBaseActivity(), bitmap, filename);
    }
    
    /**
     * Writes the bitmap as a quality-50 JPEG through openFileOutput in private mode. Open and
     * write exceptions are only logged.
     */
    private File saveFile(Context context, Bitmap bitmap, String picName) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        }
        // The file's path is returned even when writing failed, so callers may receive a missing
        // or partial file.
        return getBaseActivity().getFileStreamPath(picName);
    }
    
    /**
     * Does nothing until the avatar view exists. A bitmap is shown directly and also sent to the
     * header background. Otherwise a path is loaded through the image loader, and a null bitmap
     * and null path leave the view unchanged apart from its scale type.
     */
    private void showAvatar(Bitmap imageBitmap, String imgPath) {
        if(null != mAccountAvatarImageview) {
        	mAccountAvatarImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
            if(null != imageBitmap) {
                mAccountAvatarImageview.setImageBitmap(imageBitmap);
                applyBlurEffectToAvatarHeader(imageBitmap);
            } else if (null != imgPath) {
                RocketImageLoader.getInstance().loadImage(imgPath, mAccountAvatarImageview);
            }
        }
    }
    
    /**
     * Sends the edit-details event with an empty bundle.
     */
    private static void trackingEditPersonalInformation(){
		Bundle trackingBundle = new Bundle();
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ACCOUNT_DETAILS, trackingBundle);
	}
    

}
