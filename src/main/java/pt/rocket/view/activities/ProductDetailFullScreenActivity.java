/*
 * Shows a product's images full screen in a swipeable pager with page indicators, where each image
 * can be zoomed. The image paths, the starting index and a flag marking them as file paths arrive
 * as intent extras, and the screen closes at once when there are no images. onCreate reads the
 * extras and mirrors the index for right-to-left layouts, and onResume builds the adapter once and
 * jumps to that index. A zoom listener locks paging while an image is zoomed in. The current page
 * is saved on recreation under the same key the intent uses.
 */
package pt.rocket.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.adapters.ProductDetailsImageZoomViewPagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.WrappingHeightViewPager;
import pt.rocket.view.utils.photoview.PhotoViewAttacher;
import pt.rocket.view.utils.viewpagerindicator.IndicatorsOnPageChangeListener;

public class ProductDetailFullScreenActivity extends Activity {
	private ArrayList<String> mProductImages = null;
	/**
	 * Stays -1 only when there are no extras; getInt without a default returns 0 when the key is
	 * missing.
	 */
	private int mProductImageIndex = -1;
	private WrappingHeightViewPager mProductImagesPager;
	private boolean mIsFilePathArray;
	private View mProductsImagesContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOrientationForHandsetDevices();
		Log.i("ZOOM", " savedInstanceState "+savedInstanceState);
		setContentView(R.layout.product_detail_image_full_screen);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mProductImages = bundle
					.getStringArrayList("product_detail_images");
			mProductImageIndex = bundle
					.getInt("product_detail_image_index");
			mIsFilePathArray = bundle
					.getBoolean("is_file_path_array", false);
		}
		// Returning here leaves the pager null, which is why initViewPager, onSaveInstanceState
		// and onDestroy all check it.
		if (mProductImages == null || mProductImages.isEmpty()) {
			finish();
			return;
		}
		
		mProductImagesPager = (WrappingHeightViewPager) findViewById(R.id.product_image_viewpager);
		 LinearLayout indicatorsContainer = (LinearLayout)findViewById(R.id.indicators_container);
		 indicatorsContainer.setVisibility(View.VISIBLE);
		 
		mProductsImagesContainer = findViewById(R.id.product_image_viewpager_container);
		 
		// The indicator listener is given the image count so it can track which of the dots is
		// current.
		mProductImagesPager.addOnPageChangeListener(new IndicatorsOnPageChangeListener(mProductsImagesContainer, mProductImages.size(), false));
		/*If the user has an RTL language... the image position has to be mirrored (If there are 3 pictures and the user clicks in the first one, the gallery shows picture number 3)*/
		if(CustomApplication.INSTANCE.isRTL()){
			mProductImagesPager.setCurrentItem(mProductImages.size());
			Log.i("SWIPING_GALLERY", "before mProductImageIndex "+mProductImageIndex);
			// Mirrors the tapped position, e.g. with 3 images a tap on index 0 gives 3 - (0 + 1) =
			// 2, and index 2 gives 0.
			mProductImageIndex = mProductImages.size() - (mProductImageIndex+1);
			Log.i("SWIPING_GALLERY", "after mProductImageIndex "+mProductImageIndex);
		}
		mZoomOutButton = findViewById(R.id.product_details_image_zoom_out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("product_detail_image_index")) {
				mProductImageIndex = savedInstanceState.getInt("product_detail_image_index");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mProductImagesPager != null) {
			outState.putInt("product_detail_image_index",
					mProductImagesPager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		initViewPager();
		mZoomOutButton.setOnClickListener(mOnClickListener);
	}
	
	public void setOrientationForHandsetDevices() {
		// Phones are locked to portrait; devices whose isTablet resource is true keep free
		// rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	private void initViewPager() {
		// Both checks cover the case where onCreate finished early.
		if (mProductImagesPager == null) {
			return;
		}
		if (mProductImages == null) {
			return;
		}
		ProductDetailsImageZoomViewPagerAdapter adapter = (ProductDetailsImageZoomViewPagerAdapter) mProductImagesPager
				.getAdapter();
		// An existing adapter means the pager was already built, so a later resume keeps its page
		// and zoom state.
		if (adapter != null) {
			return;
		}

		Context appContext = getApplicationContext();
		Context themeContext = CustomApplication.INSTANCE.getThemeContext();
		// Falls back to the application context when the application has no theme context.
		if (themeContext == null) {
			themeContext = appContext;
		}

		adapter = new ProductDetailsImageZoomViewPagerAdapter(themeContext, mProductImages, mIsFilePathArray, mProductImagesPager, mProductsImagesContainer);
		adapter.updateList(mProductImages);
		adapter.setOnZoomNotificationListener(mOnZoomNotificationListener);
		mProductImagesPager.setAdapter(adapter);
		// Set after setAdapter so the index applies to a pager that has pages.
		mProductImagesPager.setCurrentItem(mProductImageIndex);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mProductImagesPager != null){
			ProductDetailsImageZoomViewPagerAdapter tempAdapter = (ProductDetailsImageZoomViewPagerAdapter) mProductImagesPager .getAdapter();
			if (tempAdapter != null) {
				// Releases the per-page zoom attachers the adapter keeps.
				tempAdapter.clearImageAttachers(); 
			}
		}
	}
	
	private View mZoomOutButton;
	
	final PhotoViewAttacher.OnZoomNotificationListener mOnZoomNotificationListener = new PhotoViewAttacher.OnZoomNotificationListener() {

		@Override
		public void onZoomStarted() {
			if(null != mProductImagesPager) {
				mProductImagesPager.setPagingEnabled(false);
			}
		}

		@Override
		public void onZoomEnded() {
			if( null != mProductImagesPager) {
				
				ProductDetailsImageZoomViewPagerAdapter adapter = (ProductDetailsImageZoomViewPagerAdapter) mProductImagesPager.getAdapter();
				// A scale of 1 means unzoomed, and a missing adapter counts as unzoomed so paging
				// is not left locked.
				float zoomScale = adapter != null ? adapter.getCurrentImageZoomScale() : 1;
				
				// If a pinch ends at scale 2.0, paging stays off so a horizontal drag pans the
				// image; at 1.0 swiping is restored.
				if(zoomScale <= 1) {
					mProductImagesPager.setPagingEnabled(true);
				}
				
			}
		}
	};
	
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			int vId = v.getId();
			switch (vId) {
			case R.id.product_details_image_zoom_out:
				// The zoom-out button closes the screen.
				finish();
				break;
			default:
				break;
			}
		}
	};
	
}
