/*
 * Static helpers for views, bitmaps and sharing. The two share builders ask the package manager
 * for every activity that accepts ACTION_SEND with text/plain and build one explicit intent per
 * activity, each ending with a URL tagged by addSocialSharingSourceTracking. They then open a
 * chooser with the first intent as its target and the rest as extra choices, and finally send a
 * SHARE tracking event. Blurring tries RenderScript first and falls back to a three-pass box
 * filter made of blurImage and applyBlurToBitmap. The only shared state is the atomic counter
 * behind generateViewId; the other helpers work on the views or bitmaps they are given.
 */
package pt.rocket.view.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.tracking.TrackingManager;

public class ViewUtils {

	/**
	 * Origin of a share: it picks the utm_campaign value in addSocialSharingSourceTracking and the
	 * shareType value in createProductShareIntent; NONE adds no tracking parameters at all.
	 */
	public enum SocialSharingSource {
		NONE, FROM_WISHLIST, FROM_PURCHASES, FROM_LISTINGS;
	}

	/**
	 * True when the first character of the locale's display name (rendered in the default locale)
	 * is right-to-left or Arabic right-to-left, or when the app's current country ISO code equals
	 * SA or IR, ignoring case; the null checks let a missing country or code fall through to the
	 * directionality test.
	 */
	public static boolean isRTL(final Locale locale) {
		boolean isRTLResult = false;

		// get the display name of the current locale
		String name = locale.getDisplayName();

		// get the directionality of the first character
		byte directionality = Character.getDirectionality(name.charAt(0));

		// if the directionality is RIGHT_TO_LEFT, then display the compoenent
		// from right-to-left
		if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| (CustomApplication.INSTANCE.getCountry() != null
						&& CustomApplication.INSTANCE.getCountry().getCountryIso() != null
						&& CustomApplication.INSTANCE.getCountry().getCountryIso().equalsIgnoreCase("SA"))
				|| (CustomApplication.INSTANCE.getCountry() != null
				&& CustomApplication.INSTANCE.getCountry().getCountryIso() != null
				&& CustomApplication.INSTANCE.getCountry().getCountryIso().equalsIgnoreCase("IR"))
				|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
			isRTLResult = true;
		}

		return isRTLResult;
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, which
	 * rounds to 5.
	 */
	public static int dpToPx(int dp, float density) {
		return Math.round((float) dp * density);
	}

	/**
	 * Shop-sharing variant: the text argument is the body format and receives sku and title, while
	 * att, when non-empty, becomes the subject with only title. att must be non-null because
	 * isEmpty is called on it. The context supplies the package manager, and baseActivity starts
	 * the chooser.
	 */
	public static void createShareWithAllIntent(
			final BaseActivity baseActivity,
 final Context context,
			final String att, final String text,
			final String sku, final String title,
			final String url, final String action, final String label,
			final String type,
			final SocialSharingSource socialSharingSource) {

		final List<Intent> mComponents = new ArrayList<Intent>();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Lists every installed activity that can receive a plain-text send; each one becomes a
		// separate explicit intent below.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);

		if (!resInfoList.isEmpty()) {

			for (ResolveInfo resInfo : resInfoList) {
				final String packageName = resInfo.activityInfo.packageName;
				Intent component = new Intent();
				// Pinning component and package makes each intent open exactly that activity, so
				// every app can get its own text and URL tag.
				component.setComponent(new ComponentName(packageName,
						resInfo.activityInfo.name));
				component.setAction(Intent.ACTION_SEND);
				component.setPackage(packageName);

				// Gmail - message/rfc822
				if (packageName.contains("twitter")) {
					component.setType("text/plain");
					// Example: text "%s - %s" with sku "AB1" and title "Shoe" gives "AB1 - Shoe",
					// then a newline, then the URL tagged with utm_source=twitter.
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(text, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "twitter",
									socialSharingSource));

					mComponents.add(component);
				} else if (packageName.contains("facebook")) {
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(text, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "facebook",
									socialSharingSource));

					mComponents.add(component);

				} else if (packageName
						.contains("google.android.apps.plus")) {
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(text, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "googleplus",
									socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("whatsapp")) { // whatsApp
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(text, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "whatsapp",
									socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("mms")) {
					component.setType("text/plain");
					if (!att.isEmpty()) {
						component.putExtra(Intent.EXTRA_SUBJECT,
								String.format(att, title));
					}

					component.putExtra(Intent.EXTRA_TEXT, String.format(text,
							sku, title)
							+ "\n"
							+ ViewUtils.addSocialSharingSourceTracking(url,
									label, "mms",
									socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("android.gm")
						|| packageName.contains("android.email")) { // gmail
					

						// Mail apps get the rfc822 type and "email" as the network tag; the
						// subject is still added only when att is non-empty.
						component.setType("message/rfc822");

						if (!att.isEmpty()) {
							component.putExtra(Intent.EXTRA_SUBJECT,
									String.format(att, title));
						}

						component.putExtra(Intent.EXTRA_TEXT, String.format(
								text, sku, title)
								+ "\n"
								+ ViewUtils
										.addSocialSharingSourceTracking(url, label,
												"email", socialSharingSource));

						mComponents.add(component);

				} else {

					// Any other app gets the generic "other" network tag, with the same subject
					// and body rules as mms.
					component.setType("text/plain");

					if (!att.isEmpty()) {
						component.putExtra(Intent.EXTRA_SUBJECT,
								String.format(att, title));
					}

					component.putExtra(Intent.EXTRA_TEXT, String.format(text,
							sku, title)
							+ "\n"
							+ ViewUtils.addSocialSharingSourceTracking(url,
									label, "other", socialSharingSource));

					mComponents.add(component);

				}

			}

			if (!mComponents.isEmpty()) {
				// The application-wide flag is set just before the chooser is launched and only
				// when there is at least one intent to show.
				CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
				// Removing the first intent makes it the chooser's target; the remaining ones go
				// in EXTRA_INITIAL_INTENTS, so each app appears once. With three apps, one becomes
				// the target and two are passed as extras.
				final Intent initial = mComponents.remove(0);
				Intent chooserIntent = Intent.createChooser(initial,
						"Choose app to share");
				Intent target = new Intent();
				target.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						mComponents.toArray(new Parcelable[mComponents.size()]));
				chooserIntent.putExtras(target);
				// Request code 1 is the value the calling activity's onActivityResult will see.
				baseActivity.startActivityForResult(chooserIntent, 1);
			}
			
			final Bundle enhancedImpression = new Bundle();
			baseActivity.getResources();
			enhancedImpression.putString("category", "ShareShop");
			enhancedImpression.putString("action", action);
			enhancedImpression.putString("label", label);
			enhancedImpression.putString("shareType", type);
			
			// The event is sent only when at least one send activity was found, which is when the
			// chooser was shown.
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.SHARE, enhancedImpression);
		}

	}

	/**
	 * Product-sharing variant: for most apps att is the body format receiving sku and title; mail
	 * and other apps use that formatted att as the subject and the raw text as the body. rulePrice
	 * is not read.
	 */
	public static void createProductShareIntent(
			final BaseActivity baseActivity,
			final String att, final String text,
			final String sku, final String title,
			final String url, final String action, final String label,
			final int rulePrice, final SocialSharingSource socialSharingSource) {

		final List<Intent> mComponents = new ArrayList<Intent>();

		PackageManager pm;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		pm = baseActivity.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);

		// Reassigned in every branch of the loop, so after it ends it holds the network of the
		// last activity listed, which is what gets tracked.
		String socialNetwork = "";

		if (!resInfoList.isEmpty()) {

			for (ResolveInfo resInfo : resInfoList) {
				final String packageName = resInfo.activityInfo.packageName;
				Intent component = new Intent();
				component.setComponent(new ComponentName(packageName,
						resInfo.activityInfo.name));
				component.setAction(Intent.ACTION_SEND);
				component.setPackage(packageName);

				// Gmail - message/rfc822
				if (packageName.contains("twitter")) {
					socialNetwork = "twitter";
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(att, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "twitter",
											socialSharingSource));

					mComponents.add(component);
				} else if (packageName.contains("facebook")) {
					socialNetwork = "facebook";
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(att, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "facebook",
											socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("google.android.apps.plus")) {
					socialNetwork = "googleplus";
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(att, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "googleplus",
											socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("whatsapp")) { // whatsApp
					socialNetwork = "whatsapp";
					component.setType("text/plain");
					component.putExtra(Intent.EXTRA_TEXT,
							String.format(att, sku, title)
									+ "\n"
									+ ViewUtils.addSocialSharingSourceTracking(
											url, label, "whatsapp",
											socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("mms")) {
					socialNetwork = "mms";
					component.setType("text/plain");

					component.putExtra(Intent.EXTRA_TEXT, String.format(att,
							sku, title)
							+ "\n"
							+ ViewUtils.addSocialSharingSourceTracking(url,
									label, "mms", socialSharingSource));

					mComponents.add(component);

				} else if (packageName.contains("android.gm") || packageName.contains("android.email")) { // gmail
					socialNetwork = "email";

					// Unlike the shop variant, the subject is always set here and is formatted
					// from att with both sku and title.
					component.setType("message/rfc822");
					component.putExtra(
							Intent.EXTRA_SUBJECT,
							String.format(att, sku, title));


					component.putExtra(
							Intent.EXTRA_TEXT,
							text
									+ "\n"
									+ ViewUtils
											.addSocialSharingSourceTracking(
													url,
													label,
													"email",
													socialSharingSource));

					mComponents.add(component);

				} else {

					component.setType("text/plain");

					socialNetwork = "other";

					component.putExtra(
							Intent.EXTRA_SUBJECT,
							String.format(att, sku, title));

					component.putExtra(
							Intent.EXTRA_TEXT,
							text
									+ "\n"
									+ ViewUtils
											.addSocialSharingSourceTracking(
													url,
													label,
													"other",
													socialSharingSource));

					mComponents.add(component);

				}

			}

			if (!mComponents.isEmpty()) {
				CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
				final Intent initial = mComponents.remove(0);
				// The chooser title comes from a string resource, whereas the shop variant passes
				// a literal title.
				Intent chooserIntent = Intent.createChooser(initial, baseActivity.getResources().getString(R.string.STRING_APP_SHARE_DIALOG_TITLE));
				Intent target = new Intent();
				target.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						mComponents.toArray(new Parcelable[mComponents.size()]));
				chooserIntent.putExtras(target);
				baseActivity.startActivityForResult(chooserIntent, 1);
			}
			final Bundle enhancedImpression = new Bundle();
			baseActivity.getResources();
			enhancedImpression.putString("category", "ShareListing");
			enhancedImpression.putString("action", action);
			enhancedImpression.putString("label", label);
			enhancedImpression.putString("socialNetwork", socialNetwork);
			// FROM_WISHLIST and FROM_LISTINGS get their own shareType; FROM_PURCHASES and NONE
			// both fall to the default "shareProduct".
			switch (socialSharingSource) {
			case FROM_WISHLIST:
				baseActivity.getResources();
				enhancedImpression.putString("shareType", "shareWishlist");
				break;

			case FROM_LISTINGS:
				baseActivity.getResources();
				enhancedImpression.putString("shareType", "shareListing");
				break;
			default:
				baseActivity.getResources();
				enhancedImpression.putString("shareType", "shareProduct");
				break;
			}
			
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.SHARE, enhancedImpression);
		}
	}


	/**
	 * @param url
	 * @param sku
	 * @param network
	 * @param socialSharingSource
	 * @return
	 */
	public static String addSocialSharingSourceTracking(final String url,
			final String sku, final String network,
			final SocialSharingSource socialSharingSource) {
		// One trailing slash is removed before parameters are added, so ".../shoe/" becomes
		// ".../shoe" and the query string follows the path directly.
		String resultUrl = url.endsWith("/") ? url.substring(0,
				url.length() - 1) : url;

		StringBuilder appendedUrl = new StringBuilder(resultUrl);

		if (socialSharingSource != SocialSharingSource.NONE) {

			// Picks "?" for a URL with no query yet and "&" otherwise. For example, with
			// FROM_WISHLIST and network twitter, a URL without "?" gains
			// "?utm_source=twitter&utm_medium=social_sharing&utm_content=<sku>&utm_campaign=androidapp_wishlist".
			if (!resultUrl.contains("?")) {
				appendedUrl.append("?utm_source=" + network);
			} else {
				appendedUrl.append("&utm_source=" + network);
			}

			appendedUrl.append("&utm_medium=social_sharing");
			appendedUrl.append("&utm_content=" + sku);

			switch (socialSharingSource) {
			case FROM_WISHLIST:
				appendedUrl.append("&utm_campaign=androidapp_wishlist");
				break;

			case FROM_LISTINGS:
				appendedUrl.append("&utm_campaign=androidapp_shop");
				break;

			case FROM_PURCHASES:
				appendedUrl.append("&utm_campaign=androidapp_product");
				break;

			default:
				break;
			}

		}

		return appendedUrl.toString();
	}

	/**
	 * Next ID to hand out; starts at 1 and is shared by every caller of generateViewId, across
	 * threads.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a value suitable for use in {@link android.view.View#setId(int)}. This value will
	 * not collide with ID values generated at build time by aapt for R.id.
	 * 
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// Compare-and-set retry loop: if another thread changed the counter between get and
		// compareAndSet, the attempt fails and is repeated with the new value, so no two callers
		// get the same ID. At 0x00FFFFFF that value is returned and 1 is stored next.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Locks phones to portrait; tablets, identified by the isTablet boolean resource, keep the
	 * orientation they already had.
	 */
	public static void setOrientationForHandsetDevices(Activity activity) {
		boolean isTablet = activity.getResources().getBoolean(
				R.bool.isTablet);

		if (!isTablet) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Applies blur effect to a bitmap
	 * @param context
	 * @param image
	 * @param radius
	 * @return
	 */
	public static Bitmap applyBlurEffect(Context context, Bitmap image, int radius) {
		
		// If RenderScript fails, the manual blur of the image is returned instead of this bitmap.
		Bitmap blurredImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
		                Bitmap.Config.ARGB_8888);
		
		// The intrinsic blurs the whole input allocation into the output allocation, which is then
		// copied back into blurredImage. setRadius accepts only 0 < radius <= 25; any other value
		// throws and is handled by the catch.
		try {
			RenderScript rs = RenderScript.create(context);
		    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		    Allocation tmpIn = Allocation.createFromBitmap(rs, image);
		    Allocation tmpOut = Allocation.createFromBitmap(rs, blurredImage);
		    theIntrinsic.setRadius(radius);
		    theIntrinsic.setInput(tmpIn); 
		    theIntrinsic.forEach(tmpOut);
		    tmpOut.copyTo(blurredImage);
		    rs.destroy();
		    
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback ignores radius and always does three 3x3 box passes on the original
			// image.
			blurredImage = blurImage(image);
		}
		

		return blurredImage;
	}
	
	/**
	 * Apply blur effect to a bitmap manually, without RenderScript
	 * @param image
	 * @return
	 */
	public static Bitmap blurImage(Bitmap image)
	{
		// 3x3 box filter, applied three times
		int[][] filter = { { 1, 1, 1 },
						   { 1, 1, 1 },
						   { 1, 1, 1 } };
	    
		// Three 3x3 box passes roughly give a Gaussian blur; border pixels reuse the nearest edge
		// pixels.
		final Bitmap pass1 = applyBlurToBitmap(image, filter);
		// Each pass reads the previous result, so pass3 spreads every pixel up to three pixels in
		// each direction.
		final Bitmap pass2 = applyBlurToBitmap(pass1, filter);
	    return applyBlurToBitmap(pass2, filter);
	}
	
	/**
	 * Applies blur filter to a bitmap
	 * @param imageBitmap
	 * @param filter
	 * @return
	 */
	private static Bitmap applyBlurToBitmap(Bitmap imageBitmap, int[][] filter)
	{
		// The output uses the source's size and config, and each pixel is written once in the
		// loops below.
		Bitmap resultImage = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), imageBitmap.getConfig());
		
	    // Coordinates outside the bitmap are clamped to the nearest edge pixel so the 3x3 window
	    // stays in bounds.
	    for (int i = 0; i < imageBitmap.getWidth(); i++)
	        for (int j = 0; j < imageBitmap.getHeight(); j++)
	        {
	            // Get 3x3 pixel matrix (we are using filter 3x3)
	            int[][] pixels = new int[3][3];
	            // k walks x and l walks y. At corner (0,0), clamping maps offset -1 to 0, so pixel
	            // (0,0) is counted four times, (1,0) and (0,1) twice each, and (1,1) once, which
	            // still gives nine samples.
	            for (int k = 0; k < 3; k++)
	                for (int l = 0; l < 3; l++)
	                    pixels[k][l] = imageBitmap.getPixel(
	                    		Math.min(Math.max(i-1+k, 0), imageBitmap.getWidth()-1),
	                    		Math.min(Math.max(j-1+l, 0), imageBitmap.getHeight()-1));

	            // Filter the pixel
	            int filterValueA = 0;
	            int filterValueR = 0;
	            int filterValueG = 0;
	            int filterValueB = 0;
	            for (int k = 0; k < 3; k++)
	                for (int l = 0; l < 3; l++)
	                {
	                	// All weights are 1, so each channel sum is simply the sum of the nine
	                	// samples.
	                	filterValueA += Color.alpha(pixels[k][l]) * filter[k][l];
	                	filterValueR += Color.red(pixels[k][l]) * filter[k][l];
	                	filterValueG += Color.green(pixels[k][l]) * filter[k][l];
	                	filterValueB += Color.blue(pixels[k][l]) * filter[k][l];
	                }

	            // So we will devide the sum to 9 to get values between 0 - 255
	            int finalA = filterValueA / 9;
	            // Integer division truncates: a red sum of 2000 gives 222.
	            int finalR = filterValueR / 9;
	            int finalG = filterValueG / 9;
	            int finalB = filterValueB / 9;

	            // Clamp each channel to 0 - 255
	            if (finalA < 0)    finalA = 0;
	            else if (finalA > 255) finalA = 255;
	            
	            // With weights of 1, nine values in 0..255 average back into 0..255; these checks
	            // matter only if the filter weights change.
	            if (finalR < 0)    finalR = 0;
	            else if (finalR > 255) finalR = 255;
	            
	            if (finalG < 0)    finalG = 0;
	            else if (finalG > 255) finalG = 255;
	            
	            if (finalB < 0)    finalB = 0;
	            else if (finalB > 255) finalB = 255;

	            resultImage.setPixel(i, j, Color.argb(finalA, finalR, finalG, finalB));
	        }
	    
	    return resultImage;
	}
	
	/**
	 * Calculate dominant color
	 * @param bitmap
	 * @return
	 */
	public static int getDominantColor(final Bitmap bitmap) {

		// A null bitmap gives 0, which as a color is fully transparent black.
		if (bitmap == null) {
			return 0;
		}

		long redBucket = 0;
		long greenBucket = 0;
		long blueBucket = 0;
	
		// width*height can overflow int for huge bitmaps.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Row-major copy with stride equal to the width, so pixel (x, y) lands at x + y * width,
		// the index read below.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());

		for (int y = 0, h = bitmap.getHeight(); y < h; y++) {
			for (int x = 0, w = bitmap.getWidth(); x < w; x++) {
				int color = pixels[x + y * w]; // x + y * width
				// Only RGB is summed; the source alpha is ignored.
				redBucket += (color >> 16) & 0xFF; // Color.red
				greenBucket += (color >> 8) & 0xFF; // Color.greed
				blueBucket += (color & 0xFF); // Color.blue
			 
			}
		}
		// Per-channel mean over all pixels with alpha fixed at 100 of 255. Two pixels with red 200
		// and 100 give red 150.
		return Color.argb(100, (int) (redBucket / pixels.length), (int) (greenBucket
				/ pixels.length), (int) (blueBucket / pixels.length));
	}     
	
	/**
	 * The view ignores clicks until the posted runnable runs 1000 ms later and restores
	 * clickability.
	 */
	public static void disableClickFor1Second(final View view) {
		view.setClickable(false);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setClickable(true);
			}
		}, 1000);
	}
	
	
	
	public static void showExpandableOption(final TextView contentText, final View layoutView) {
		
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread.
		Handler handler = new Handler();
		// The check runs as a later message instead of right away, so it reads the measured width
		// at that point; if the view still has width 0, the toggle is hidden.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				int maxLines = 1;
				
				int measuredWidth = contentText.getMeasuredWidth();
				
				Rect bounds = new Rect();
				Paint textPaint = contentText.getPaint();
				// getTextBounds measures the whole text as one unwrapped line, so its width is the
				// length the text would need on a single line.
				textPaint.getTextBounds(contentText.getText().toString(),0,contentText.getText().length(),bounds);
				
				
				if (measuredWidth != 0) {
					
					// With maxLines 1, the toggle shows when the text's one-line pixel width exceeds
					// the view width, meaning it would wrap.
					if (bounds.width() > (maxLines * measuredWidth)) {
						// Example: text measured at 600 px in a 400 px wide view would wrap, so
						// the toggle is shown.
						layoutView.setVisibility(View.VISIBLE);
					} else {
						layoutView.setVisibility(View.GONE);
					}    
					
				} else {
					layoutView.setVisibility(View.GONE);
				}
				
			}
		});
		
	}
	
	public static void animateView(View viewToAnimate, int position) {
	   

		// Fade from transparent to opaque while sliding down from one view height above into
		// place, both over 200 ms.
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setDuration(200);

		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(200);
		animation.setInterpolator(new AccelerateInterpolator());

		animSet.addAnimation(alphaAnimation);
		animSet.addAnimation(animation);
		// Staggers list items: position 4 starts after 200 ms, when position 0's animation is just
		// finishing.
		animSet.setStartOffset(position * 50);

		viewToAnimate.startAnimation(animSet);

	}

}
