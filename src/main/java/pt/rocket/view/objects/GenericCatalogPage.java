/*
 * Holds one catalog or campaign page: product count, campaign name and timing, a counter flag,
 * banner URLs in a generic form and three density variants per orientation, products, sellers and
 * filters. Gson fills the annotated fields, while the seller map and the filter-setup flag have no
 * JSON key and are set by callers. The banner getters pick a density variant through the Device
 * density string and store that choice back into the generic banner field. Parcelling writes and
 * reads the fields in one fixed order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.Device;

public class GenericCatalogPage implements Parcelable {

    /**
     * Density names compared against Device.getDensityString to choose banner variants; any other
     * value falls through to the xhdpi variant.
     */
    private static final String STRING_HDPI = "hdpi";
    private static final String STRING_MDPI = "mdpi";

    @SerializedName("product_count")
    private int mTotalProducts;
    @SerializedName("name")
    private String mCampaignPageName;
    @SerializedName("start_date")
    private String mStartDate;
    @SerializedName("end_date")
    private String mEndDate;
    @SerializedName("status")
    private String mActive;
    @SerializedName("show_counter")
    private boolean mShowCounter;
    @SerializedName("banner_portrait")
    private String mBannerPortrait;
    @SerializedName("banner_landscape")
    private String mBannerLandscape;
    @SerializedName("banner_portrait_mdpi")
    private String mPortraitMdpi;
    @SerializedName("banner_portrait_hdpi")
    private String mPortraitHdpi;
    @SerializedName("banner_portrait_xhdpi")
    private String mPortraitXhdpi;
    @SerializedName("banner_landscape_mdpi")
    private String mLandscapeMdpi;
    @SerializedName("banner_landscape_hdpi")
    private String mLandscapeHdpi;
    @SerializedName("banner_landscape_xhdpi")
    private String mLandscapeXhdpi;
    /**
     * Two product lists can arrive; getProducts prefers results over products whenever results is
     * present.
     */
    @SerializedName("products")
    private ArrayList<CatalogProduct> mProducts;
    @SerializedName("sellers")
    private ArrayList<ProductSeller> mProductSellersArray;
    @SerializedName("results")
    private List<CatalogProduct> mResults;
    /**
     * Has no JSON key, so Gson never fills it; callers supply it through setSellerMap, and
     * getSeller searches its values.
     */
    private HashMap<String, ProductSeller> mProductSellers = new HashMap<>();
    @SerializedName("filters")
    private ArrayList<Filter> mFilters;
    @SerializedName("category_name")
    private String mPageName;
    @SerializedName("category_ids")
    private int mCategoryId;
    /**
     * Marks that filters have already been prepared for this page; it is parcelled so the mark
     * survives being passed on.
     */
    private boolean mFiltersSetup = false;

    /**
     * Each read must match the type and position of the corresponding write in writeToParcel. The
     * seller map goes last as a Serializable, so its contents must be serializable too.
     */
    protected GenericCatalogPage (Parcel in) {
        mTotalProducts = in.readInt();
        mCampaignPageName = in.readString();
        mStartDate = in.readString();
        mEndDate = in.readString();
        mActive = in.readString();
        mShowCounter = in.readByte() != 0;
        mBannerPortrait = in.readString();
        mBannerLandscape = in.readString();
        mPortraitMdpi = in.readString();
        mPortraitHdpi = in.readString();
        mPortraitXhdpi = in.readString();
        mLandscapeMdpi = in.readString();
        mLandscapeHdpi = in.readString();
        mLandscapeXhdpi = in.readString();
        mProducts = in.createTypedArrayList(CatalogProduct.CREATOR);
        mProductSellersArray = in.createTypedArrayList(ProductSeller.CREATOR);
        mResults = in.createTypedArrayList(CatalogProduct.CREATOR);
        mFilters = in.readArrayList(Filter.class.getClassLoader());
        mFiltersSetup = in.readByte() != 0;
        mPageName = in.readString();
        mCategoryId = in.readInt();
        mProductSellers = (HashMap<String, ProductSeller>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTotalProducts);
        dest.writeString(mCampaignPageName);
        dest.writeString(mStartDate);
        dest.writeString(mEndDate);
        dest.writeString(mActive);
        dest.writeByte((byte) (mShowCounter ? 1 : 0));
        dest.writeString(mBannerPortrait);
        dest.writeString(mBannerLandscape);
        dest.writeString(mPortraitMdpi);
        dest.writeString(mPortraitHdpi);
        dest.writeString(mPortraitXhdpi);
        dest.writeString(mLandscapeMdpi);
        dest.writeString(mLandscapeHdpi);
        dest.writeString(mLandscapeXhdpi);
        dest.writeTypedList(mProducts);
        dest.writeTypedList(mProductSellersArray);
        dest.writeTypedList(mResults);
        dest.writeList(mFilters);
        dest.writeByte((byte) (mFiltersSetup ? 1 : 0));
        dest.writeString(mPageName);
        dest.writeInt(mCategoryId);
        dest.writeSerializable(mProductSellers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GenericCatalogPage> CREATOR = new Parcelable.Creator<GenericCatalogPage>() {
        @Override
        public GenericCatalogPage createFromParcel(Parcel source) {
            return new GenericCatalogPage(source);
        }

        @Override
        public GenericCatalogPage[] newArray(int size) {
            return new GenericCatalogPage[size];
        }
    };

    public String getCampaignPageName(){
        return mCampaignPageName;
    }
    
    public void setCampaignPageName(String pageName){
        mCampaignPageName = pageName;
    }


    public HashMap<String, ProductSeller> getProductSellers() {
        return mProductSellers;
    }

    public List<CatalogProduct> getResults() {
        return mResults;
    }

    public ArrayList<Filter> getFilters() {
        return mFilters;
    }

    /**
     * Replaces the list reference; callers that prepare the filters can then record that with
     * setFiltersSetup.
     */
    public void setFilters(ArrayList<Filter> filters){
        mFilters = filters;
    }

    public boolean isFiltersSetup() {
        return mFiltersSetup;
    }

    public void setFiltersSetup(boolean setup) {
        mFiltersSetup = setup;
    }

    public ArrayList<ProductSeller> getSellerList(){
        return mProductSellersArray;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getTotalProducts() {
        return mTotalProducts;
    }

    /**
     * Falls back to the category name only when the campaign name is an empty string; a non-empty
     * or null campaign name is returned unchanged.
     */
    public String getPageName() {
        return mCampaignPageName != null && mCampaignPageName.isEmpty() ? mPageName : mCampaignPageName;
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    /**
     * Replaces the whole map; getSeller and getProductSellers read from whichever map was set
     * last.
     */
    public void setSellerMap(HashMap<String, ProductSeller> productSellers){
        mProductSellers = productSellers;
    }

    public String getCounterStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getCounterEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }


    public String getActive() {
        return mActive;
    }

    public void setActive(String active) {
        mActive = active;
    }

    public boolean showCounter() {
        return mShowCounter;
    }

    public void setShowCounter(boolean showCounter) {
        mShowCounter = showCounter;
    }

    public String getBannerPortrait() {
        return mBannerPortrait;
    }

    public void setBannerPortrait(String banner) {
        mBannerPortrait = banner;
    }

    public String getmBannerLandscape() {
        return mBannerLandscape;
    }

    public void setmBannerLandscape(String banner) {
        mBannerLandscape = banner;
    }

    public String getPortraitMdpi() {
        return mPortraitMdpi;
    }

    public void setPortraitMdpi(String portraitMdpi) {
        mPortraitMdpi = portraitMdpi;
    }

    public String getPortraitHdpi() {
        return mPortraitHdpi;
    }

    public void setPortraitHdpi(String portraitHdpi) {
        mPortraitHdpi = portraitHdpi;
    }

    public String getPortraitXhdpi() {
        return mPortraitXhdpi;
    }

    public void setPortraitXhdpi(String portraitXhdpi) {
        mPortraitXhdpi = portraitXhdpi;
    }

    public String getLandscapeMdpi() {
        return mLandscapeMdpi;
    }

    public void setLandscapeMdpi(String landscapeMdpi) {
        mLandscapeMdpi = landscapeMdpi;
    }

    public String getLandscapeHdpi() {
        return mLandscapeHdpi;
    }

    public void setLandscapeHdpi(String landscapeHdpi) {
        mLandscapeHdpi = landscapeHdpi;
    }

    public String getLandscapeXhdpi() {
        return mLandscapeXhdpi;
    }

    public void setLandscapeXhdpi(String landscapeXhdpi) {
        mLandscapeXhdpi = landscapeXhdpi;
    }

    /**
     * If any density-specific portrait URL exists, the variant for the current density replaces
     * the stored generic banner, so later calls and getBannerPortrait see that choice; otherwise
     * the generic banner is returned. The chosen variant may be null when only other densities
     * were sent.
     */
    public String getPortraitBanner() {
        if (mPortraitHdpi != null || mPortraitMdpi != null || mPortraitXhdpi != null) {
            mBannerPortrait = getPortraitUrlByResolution(Device.getDensityString());
        }
        return mBannerPortrait;
    }

    /**
     * Works like the portrait case for landscape: when any density variant exists, it overwrites
     * mBannerLandscape before that field is returned.
     */
    public String getLandscapeBanner() {
        if (mLandscapeHdpi != null || mLandscapeMdpi != null || mLandscapeXhdpi != null) {
            mBannerLandscape = getLandscapeUrlByResolution(Device.getDensityString());
        }
        return mBannerLandscape;
    }

    /**
     * Get campaign products
     *
     * @return campaign products
     */
    public List<CatalogProduct> getProducts() {
        // A non-null results list wins even when it is empty; products are used only when results
        // is null.
        return mResults != null ? mResults : mProducts;
    }

    public void setResults(List<CatalogProduct> results) {
        mResults = results;
    }

    /**
     * Starts from the xhdpi URL and switches only when the density string exactly matches one of
     * the two constants; for example, "xxhdpi" or null keeps the xhdpi URL.
     */
    public String getPortraitUrlByResolution(String resolution) {
        String portrait = mPortraitXhdpi;
        if (TextUtils.equals(STRING_HDPI, resolution)) {
            portrait = mPortraitHdpi;
        } else if (TextUtils.equals(STRING_MDPI, resolution)) {
            portrait = mPortraitMdpi;
        }
        return portrait;
    }

    /**
     * Mirrors getPortraitUrlByResolution over the landscape fields, with xhdpi as the default for
     * unmatched density strings.
     */
    public String getLandscapeUrlByResolution(String resolution) {
        String landscape = mLandscapeXhdpi;
        if (TextUtils.equals(STRING_HDPI, resolution)) {
            landscape = mLandscapeHdpi;
        } else if (TextUtils.equals(STRING_MDPI, resolution)) {
            landscape = mLandscapeMdpi;
        }
        return landscape;
    }

    /**
     * Compares screen names ignoring case and keeps looping, so the last match wins. When nothing
     * matches, it returns a fresh empty ProductSeller rather than null, so callers cannot use null
     * to detect a missing seller.
     */
    public ProductSeller getSeller(String sellerKeyName){
        ProductSeller seller = new ProductSeller();
        for(ProductSeller productSeller : mProductSellers.values()){
            if(productSeller.getScreenName().equalsIgnoreCase(sellerKeyName)){
                seller = productSeller;
            }
        }
        return seller;
    }
}
