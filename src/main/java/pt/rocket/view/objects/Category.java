/*
 * Models one catalog category that Gson fills from JSON, linked into a tree by a children list and
 * a parent reference. Constructors fill unset fields with placeholders such as "-1" ids and empty
 * URLs. Parceling carries a category together with its whole subtree, but not the parent link or
 * row id, so an unparceled tree has no parent links and row id 0. isListedNow checks the start/end
 * window against the clock, and getHorizontalCategoriesForTracking climbs parent links to build a
 * path string.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category implements Parcelable {

    protected static final String TAG = Category.class.getSimpleName();

	@SerializedName("id_catalog_category")
	private String id;
	@Expose
	private String 	name;
	@SerializedName("url_key")
	private String 	urlKey;
	@SerializedName("fk_vertical")
	private String foreignKey;
	@Expose
	private ArrayList<Category> children;
	@SerializedName("product_count")
	private int productCount;
	@SerializedName("info_url")
	private String infoUrl;
	@SerializedName("api_url")
	private String apiUrl;
	@SerializedName("image_url")
	private String imageUrl;

	@SerializedName("start_date")
	private long startDate;
	@SerializedName("end_date")
	private long endDate;
	
	@SerializedName("default_weight")
	private double mDefaultWeight;
	
	/**
	 * These three fields have no JSON key and are filled only through constructors and setters.
	 */
	private boolean mHasChildren;
	private Category parent;
	private long mRowId;
	
	/**
	 * Dates of -1 make isListedNow treat the category as always listed.
	 */
	public Category() {
		super();
		id = "-1";
		name = "defaultName";
		urlKey = "-1";
		foreignKey = "-1";
		infoUrl = "";
		imageUrl = "";
		productCount = 0;
		apiUrl = "";
		children = new ArrayList<Category>();	
		parent = null;
		startDate = -1;
		endDate = -1;
		imageUrl = "";
		mDefaultWeight = 0;
		mRowId = 0;
	}

	/**
	 * The int dates widen to long; mDefaultWeight and mRowId keep their default 0.
	 */
	public Category(String id, String name, String urlKey, String foreignKey, String infoUrl, String imageUrl, 
			int productCount, String apiUrl, ArrayList<Category> children, Category parent, int startDate, int endDate, boolean hasChildren) {
		super();
		this.id = id;
		this.name = name;
		this.urlKey = urlKey;
		this.foreignKey = foreignKey;
		this.infoUrl = infoUrl;
		this.imageUrl = imageUrl;
		this.productCount = productCount;
		this.apiUrl = apiUrl;
		this.children = children;
		this.parent = parent;
		this.startDate = startDate;
		this.endDate = endDate;
		mHasChildren = hasChildren;
	}
	
	public Category(long rowId, String id, String name, String urlKey, String foreignKey, String infoUrl, String imageUrl, 
			int productCount, String apiUrl, ArrayList<Category> children, Category parent, boolean hasChildren) {
		super();
		mRowId = rowId;
		this.id = id;
		this.name = name;
		this.urlKey = urlKey;
		this.foreignKey = foreignKey;
		this.infoUrl = infoUrl;
		this.imageUrl = imageUrl;
		this.productCount = productCount;
		this.apiUrl = apiUrl;
		this.children = children;
		this.parent = parent;
		this.startDate = -1;
		this.endDate = -1;
		mHasChildren = hasChildren;
	}
	
	/**
	 * Dates of 0 also count as missing in isListedNow, so this category is always listed.
	 */
	public Category(String id, String name) {
		super();
		this.id = id;
		this.name = name;
		this.urlKey = "-1";
		this.foreignKey = "-1";
		this.infoUrl = "";
		this.imageUrl = "";
		this.productCount = 0;
		this.apiUrl = "";
		this.children = new ArrayList<Category>();	
		this.parent = null;
		this.startDate = 0;
		this.endDate = 0;
		mRowId = 0;
		mHasChildren = false;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(urlKey);
		dest.writeString(foreignKey);
		dest.writeString(infoUrl);
		dest.writeString(imageUrl);
		dest.writeInt(productCount);
		dest.writeString(apiUrl);
		// writeList writes each child through this same writeToParcel, so the whole subtree is
		// carried along; parent and mRowId are never written.
		dest.writeList(children);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		// imageUrl is written a second time here to match the second read in the Parcel
		// constructor; dropping one side without the other shifts every later field.
		dest.writeString(imageUrl);
		dest.writeDouble(mDefaultWeight);
		dest.writeInt(mHasChildren? 1:0);
		
	}
	
	 // constructor that takes a Parcel and gives you an object populated with its values
    private Category(Parcel parcel) {
    	id = parcel.readString();
		name = parcel.readString();
		urlKey = parcel.readString();
		foreignKey = parcel.readString();
		infoUrl = parcel.readString();
		imageUrl = parcel.readString();
		productCount = parcel.readInt();
		apiUrl = parcel.readString();
		// readList fills the new list, using Category's class loader to find CREATOR for each
		// child.
		children = new ArrayList<Category>();
		parcel.readList(children, Category.class.getClassLoader());
		startDate = parcel.readLong();
		endDate = parcel.readLong();
		imageUrl = parcel.readString();
		mDefaultWeight = parcel.readDouble();
		mHasChildren = parcel.readInt()==1;
    }
    
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public final Category createFromParcel(Parcel in) {
			return new Category(in);
		}
		
		public final Category[] newArray(int size) {
			return new Category[size];
		}		
	};

	public long getRowId(){
		return mRowId;
	}
	
	public void setRowId(long rowId){
		mRowId = rowId; 
	}
	
	public boolean getHasChildren(){
		// Either source is enough: a category flagged true with an empty list, or flagged false
		// with one child, both report true.
		return (mHasChildren || (children != null && !children.isEmpty()));
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getUrlKey() {
		return urlKey;
	}

	public ArrayList<Category> getChildren() {
		return children;
	}

	public int getProductCount() {
		return productCount;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public Category getParent() {
		return parent;
	}

	public String getForeignKey() {
		return foreignKey;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}

	public void setChildren(ArrayList<Category> children) {
		this.children = children;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	// dates are in seconds; a missing start or end date means always listed
	public boolean isListedNow(){
		// Example: start 1000 and end 2000 list the category while the clock reads from 1,000,000
		// through 2,000,000 milliseconds.
		return (startDate <= 0 || endDate <= 0 || 
				(startDate*1000 <= System.currentTimeMillis() && 
				System.currentTimeMillis() <= endDate*1000));
	}

	public double getDefaultWeight() {
		return mDefaultWeight;
	}

	public void setDefaultWeight(double weight) {
		this.mDefaultWeight = weight;
	}
	
	/**
	 * Generate the full category hierarchy to be used in the tracker
	 */
	public String getHorizontalCategoriesForTracking(){
		Category cat = this;
		
		StringBuilder categoryslist = new StringBuilder(getName());
		// Each step up adds the ancestor's name in front, so "Shoes" under "Men" under "Fashion"
		// yields "Fashion>Men>Shoes".
		while(null != cat.getParent()){
			cat = cat.getParent();
			categoryslist.insert(0, cat.getName() + ">");
		}
		
		return categoryslist.toString();
	}	
}
