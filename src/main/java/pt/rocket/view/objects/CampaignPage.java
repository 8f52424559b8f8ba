/*
 * Holds one campaign parsed by Gson from the JSON keys in the annotations, and carries it between
 * Android components as a Parcelable. The banner getters use the per-density banner URLs when any
 * of them exist, picking one by the device's density string. When none exist they return the plain
 * portrait or landscape URL. Parcelling goes through one Bundle keyed by name, so writeToParcel
 * and the private Parcel constructor must use the same keys, but the order of their statements
 * does not matter.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.Device;

public class CampaignPage implements Parcelable{
	private static final String TAG = CampaignPage.class.getSimpleName();


	@SerializedName("product_count") private int totalProducts;
	@Expose private String name;
	@SerializedName("start_date") private String startDate;
	@SerializedName("end_date") private String endDate;
	@SerializedName("status") private String active;
	@SerializedName("show_counter") private boolean showCounter;
	@SerializedName("banner_portrait") private String bannerPortrait;
	@SerializedName("banner_landscape") private String bannerLandscape;
	/**
	 * Stored in the Bundle with putParcelableArrayList, so every CatalogProduct here must be
	 * Parcelable.
	 */
	@SerializedName("products") private ArrayList<CatalogProduct> mProducts;
    @SerializedName("sellers") private ArrayList<ProductSeller> mProductSellers;
	
	/**
	 * If any of these three portrait URLs is non-null, getPortraitBanner ignores the plain
	 * banner_portrait value and uses one of these instead.
	 */
	@SerializedName("banner_portrait_xhdpi") private String portraitXhdpiUrl;
	@SerializedName("banner_portrait_hdpi") private String portraitHdpiUrl;
	@SerializedName("banner_portrait_mdpi") private String portraitMdpiUrl;
	
	@SerializedName("banner_landscape_xhdpi") private String landscapeXhdpiUrl;
	@SerializedName("banner_landscape_hdpi") private String landscapeHdpiUrl;
	@SerializedName("banner_landscape_mdpi") private String landscapeMdpiUrl;
	
	private final static String STRING_HDPI = "hdpi";
	private final static String STRING_MDPI = "mdpi";
	
	
	/**
	 * No-arg constructor, which Gson can use. Every field starts as null, zero or false until
	 * parsing or the setters fill it.
	 */
	public CampaignPage(){
	}
	
	public void initialize() {
		if (mProducts != null) {
			for (CatalogProduct product : mProducts) {
				CatalogProduct prod = new CatalogProduct();
			}
		}
	
	}
	
	public ArrayList<CatalogProduct> getProducts(){
		return mProducts;
	}

    public ArrayList<ProductSeller> getProductSellers(){
        return mProductSellers;
    }
	
	public void setProducts(ArrayList<CatalogProduct> product){
		mProducts = product;
	}
	
	// getters
	
	public int getTotalProducts(){
		return totalProducts;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * When any portrait density URL is set, the chosen one overwrites bannerPortrait. The field
	 * keeps that value for later calls and for writeToParcel. The chosen URL can be null if only
	 * other densities were sent. With no density URL set, the plain banner_portrait value is
	 * returned unchanged.
	 */
	public String getPortraitBanner(){
		if(portraitHdpiUrl != null || portraitMdpiUrl!= null || portraitXhdpiUrl != null){
			
			bannerPortrait = getPortraitUrlByResolution(Device.getDensityString());
			
		}
		return bannerPortrait;
	}
	
	/**
	 * Same rule as getPortraitBanner, applied to the landscape URLs; it overwrites
	 * bannerLandscape.
	 */
	public String getLandscapeBanner(){
		
		if(landscapeHdpiUrl != null || landscapeMdpiUrl!= null || landscapeXhdpiUrl != null){
			
			bannerLandscape = getLandscapeUrlByResolution(Device.getDensityString());
		}
		
		return bannerLandscape;
	}

	public String getCounterEndDate(){
		return endDate;
	}
	
	public String getCounterStartDate(){
		return startDate;
	}
	
	public boolean showCounter(){
		return showCounter;
	}
	
	// setters
	
	public String setName(String name){
		return this.name = name;
	}
	
	
	/**
	 * Starts from the xhdpi URL and replaces it only when density exactly equals one of the two
	 * constants. Any other string yields the xhdpi URL, and so does null, since TextUtils.equals
	 * treats null as unequal to a non-null string. For example, "xxhdpi" returns portraitXhdpiUrl.
	 */
	public String getPortraitUrlByResolution(String density){
		String url = portraitXhdpiUrl;
		
		if(TextUtils.equals(STRING_HDPI, density)){
			url = portraitMdpiUrl;
		}else if(TextUtils.equals(STRING_MDPI, density)){
			url = portraitHdpiUrl;
		}
		
		return url;
	}
	
	/**
	 * Same selection as getPortraitUrlByResolution, over the landscape URLs.
	 */
	public String getLandscapeUrlByResolution(String density){
		String url = landscapeXhdpiUrl;
		if(TextUtils.equals(STRING_HDPI, density)){
			url = landscapeMdpiUrl;
		}else if(TextUtils.equals(STRING_MDPI, density)){
			url = landscapeHdpiUrl;
		}
		return url;
	}
	
	/**
	 * Rebuilds each instance through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<CampaignPage> CREATOR = new Parcelable.Creator<CampaignPage>() {
		public CampaignPage createFromParcel(Parcel in) {
			return new CampaignPage(in);
		}

		public CampaignPage[] newArray(int size) {
			return new CampaignPage[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {

		Bundle bundle = new Bundle(CampaignPage.class.getClassLoader());
		
		bundle.putInt("totalProducts", totalProducts);
		bundle.putString("name", name);
		bundle.putString("startDate", startDate);
		bundle.putString("endDate", endDate);
		bundle.putString("active", active);
		bundle.putBoolean("showCounter", showCounter);
		bundle.putString("bannerPortrait", bannerPortrait);
		bundle.putString("bannerLandscape", bannerLandscape);
		bundle.putParcelableArrayList("mProducts", mProducts);
		
		// The Bundle keys differ from the field names here; for example, portraitXhdpiUrl is
		// stored under "bannerPortraitXhdpi". The constructor must read these same keys.
		bundle.putString("bannerPortraitXhdpi", portraitXhdpiUrl);
		bundle.putString("bannerPortraitHdpi", portraitHdpiUrl);
		bundle.putString("bannerPortraitMdpi", portraitMdpiUrl);
		
		bundle.putString("bannerLandscapeXhdpi", landscapeXhdpiUrl);
		bundle.putString("bannerLandscapeHdpi", landscapeHdpiUrl);
		bundle.putString("bannerLandscapeMdpi", landscapeMdpiUrl);
		
		
		out.writeBundle(bundle);

	}

	private CampaignPage(Parcel in) {
		// readBundle needs this class loader to recreate the CatalogProduct objects in the
		// products list. A key missing from the Bundle reads back as null, 0 or false.
		Bundle bundle = in.readBundle(CampaignPage.class.getClassLoader());
		totalProducts = bundle.getInt("totalProducts");;
		name = bundle.getString("name");;
		startDate = bundle.getString("startDate");;
		endDate = bundle.getString("endDate");;
		active = bundle.getString("active");;
		showCounter = bundle.getBoolean("showCounter");;
		bannerPortrait = bundle.getString("bannerPortrait");;
		bannerLandscape = bundle.getString("bannerLandscape");;
		mProducts = bundle.getParcelableArrayList("mProducts");;
		
		portraitXhdpiUrl = bundle.getString("bannerPortraitXhdpi");;
		portraitHdpiUrl = bundle.getString("bannerPortraitHdpi");;
		portraitMdpiUrl = bundle.getString("bannerPortraitMdpi");;
		
		landscapeXhdpiUrl = bundle.getString("bannerLandscapeXhdpi");;
		landscapeHdpiUrl = bundle.getString("bannerLandscapeHdpi");;
		landscapeMdpiUrl = bundle.getString("bannerLandscapeMdpi");;
	}
		
	
}
