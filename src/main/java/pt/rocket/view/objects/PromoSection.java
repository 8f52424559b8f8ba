/*
 * Holds a titled group of catalog products and the total product count reported with it, filled by
 * Gson and passed between components as a Parcelable. Products go through the Parcel as a generic
 * list, so reading them back needs CatalogProduct's class loader. Two sections are equal when
 * their titles match.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.objects.Products.CatalogProduct;

public class PromoSection implements Parcelable{

	@Expose
	@SerializedName("product_count")
	private  int totalProducts;

	@Expose
	private List<CatalogProduct> results;

	@Expose
	private String title;

	@Expose
	private String id;
	
	public PromoSection(){}

	public List<CatalogProduct> getProducts() {
		return results;
	}

	/**
	 * Takes an ArrayList but stores it as the List that getProducts returns. The list is not
	 * copied.
	 */
	public void setProducts(ArrayList<CatalogProduct> products) {
		this.results = products;
	}

	public void setTotalProducst(int totalProducst) {
		this.totalProducts = totalProducst;
	}

	public int getTotalProducts() {
		return totalProducts;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(totalProducts);
		// writeList writes each product as a generic value, so the reader must supply
		// CatalogProduct's class loader.
		dest.writeList(results);
		dest.writeString(title);
		dest.writeString(id);
	}
	
	public static final Parcelable.Creator<PromoSection> CREATOR = new Parcelable.Creator<PromoSection>() {
		public PromoSection createFromParcel(Parcel in) {
			return new PromoSection(in);
		}
		public PromoSection[] newArray(int size) {
			return new PromoSection[size];
		}
	};

	/**
	 * Reads in write order: count, products, title, id. The list is created first so that readList
	 * has a target to fill.
	 */
	private PromoSection(Parcel in){
		totalProducts = in.readInt();
		results = new ArrayList<CatalogProduct>();
		in.readList(results, CatalogProduct.class.getClassLoader());
		title = in.readString();
		id = in.readString();
	}

	/**
	 * Compares titles only, so two sections with different ids but the same title are equal. This
	 * object's title must be non-null, or the call throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null || !(o instanceof PromoSection)) {
			return false;
		}else {
			return title.equals(((PromoSection) o).getTitle());
		}
	}
}
