package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.DatasetObject;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.TextUtils;

/**
 * Class that extends the Item Parcellable in order to save its data easily when necessary.
 */
public class PriceQualityObject extends GenericItem implements Parcelable {

	/**
	 * -1 is the "not set" marker for price and specialPrice; validate and getSubmitValues test for
	 * it.
	 */
	private Double price = -1.0;
	private int quantity;
	private int reservedStock;
	private int totalStock;
	/**
	 * hasSize is final, so only constructors can set it; the empty constructor always sets it to
	 * false.
	 */
	private final boolean hasSize;
	private GenericObject size = null;
	private ArrayList<DatasetObject> mDatasetObject = new ArrayList<DatasetObject>();
	private boolean hasSpecialPrice = false;
	private Double specialPrice = -1.0;
	private Date fromDate = null;
	private Date toDate = null;
	/**
	 * The millisecond fields are what getSubmitValues sends; fromDate and toDate are only used for
	 * the string getters.
	 */
	private Long fromDateMillis = -1L;
	private Long toDateMillis = -1L;

	private String editProductSimpleSku;

	public static final Parcelable.Creator<PriceQualityObject> CREATOR = new Parcelable.Creator<PriceQualityObject>() {
		@Override
		public PriceQualityObject createFromParcel(Parcel in) {
			return new PriceQualityObject(in);
		}

		@Override
		public PriceQualityObject[] newArray(int size) {
			return new PriceQualityObject[size];
		}
	};

	/**
	 * Public empty constructor
	 */
	public PriceQualityObject() {
		// -1 marks the quantity and stock as unset; validate rejects a quantity of -1.
		quantity = -1;
		reservedStock = -1;
		totalStock = -1;
		hasSize = false;
	}

	/**
	 * Object used to create an item from a Parcelable. THIS ORDER HAS TO BE THE SAME AS THE
	 * "writeToParcel" METHOD
	 * 
	 * @param in
	 *            Object representing the item in the form of a Parcelable.
	 */
	private PriceQualityObject(Parcel in) {
		super(in);
		// The read order must match writeToParcel exactly: price, stock ints, size flag, size,
		// dataset list, special price block, then the SKU.
		setPrice(in.readDouble());
		quantity = in.readInt();
		reservedStock = in.readInt();
		totalStock = in.readInt();

		hasSize = (in.readInt() == 1);
		size = in.readParcelable(GenericObject.class.getClassLoader());

		mDatasetObject = new ArrayList<DatasetObject>();
		in.readTypedList(mDatasetObject, DatasetObject.CREATOR);

		hasSpecialPrice = (in.readInt() == 1);
		specialPrice = in.readDouble();
		fromDate = (Date) in.readSerializable();
		toDate = (Date) in.readSerializable();
		fromDateMillis = in.readLong();
		toDateMillis = in.readLong();

		// The copy constructor and clone do not copy editProductSimpleSku, so copies start with it
		// null.
		editProductSimpleSku = in.readString();
	}

	/**
	 * Copy Constructor use to create and init the item with that one.
	 * @param from PriceQualityObject that is used in order to create this new object from it.
	 */
	public PriceQualityObject(PriceQualityObject from) {

		this.price = from.price;
		this.quantity = from.quantity;
		this.reservedStock = from.reservedStock;
		this.totalStock = from.totalStock;

		this.hasSize = from.hasSize;
		this.size = from.size;

		this.setTitle(from.getTitle());
		this.setDescription(from.getDescription());

		// The copy constructor clones the dataset list; clone() below shares the same list
		// instance instead.
		this.setDatasetObject(DatasetObject.cloneList(from.getDatasetObject()));
		this.setHasSpecialPrice(from.isHasSpecialPrice());
		this.setSpecialPrice(from.getSpecialPrice());
		this.setFromDate(from.getFromDate());
		this.setToDate(from.getToDate());
		this.setFromDateMillis(from.getFromDateMillis());
		this.setToDateMillis(from.getToDateMillis());
	}

	/**
	 * @return the price
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * Returns the value as a primitive type
	 * @return the price double
	 */
	public Double getPriceDouble() {
		return price.doubleValue();
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * @return the quantity
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * @param quantity
	 *            the quantity to set
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the reservedStock
	 */
	public int getReservedStock() {
		return reservedStock;
	}

	/**
	 * @param reservedStock
	 *            the reservedStock to set
	 */
	public void setReservedStock(int reservedStock) {
		this.reservedStock = reservedStock;
	}

	/**
	 * @return the totalStock
	 */
	public int getTotalStock() {
		return totalStock;
	}

	/**
	 * @param totalStock
	 *            the totalStock to set
	 */
	public void setTotalStock(int totalStock) {
		this.totalStock = totalStock;
	}

	/**
	 * @return the size
	 */
	public GenericObject getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(GenericObject size) {
		this.size = size;
	}

	public ArrayList<DatasetObject> getDatasetObject() {
		return mDatasetObject;
	}

	public void setDatasetObject(ArrayList<DatasetObject> datasetObject) {
		mDatasetObject = datasetObject;
	}

	/**
	 * @return the hasSpecialPrice
	 */
	public boolean isHasSpecialPrice() {
		return hasSpecialPrice;
	}

	/**
	 * @param hasSpecialPrice
	 *            the hasSpecialPrice to set
	 */
	public void setHasSpecialPrice(boolean hasSpecialPrice) {
		this.hasSpecialPrice = hasSpecialPrice;
	}

	/**
	 * @return the specialPrice
	 */
	public Double getSpecialPrice() {
		return specialPrice;
	}
	
	/**
	 * Returns the value as a primitive type
	 * @return the specialPrice double
	 */
	public Double getSpecialPriceDouble() {
		return specialPrice.doubleValue();
	}

	/**
	 * @param specialPrice
	 *            the specialPrice to set
	 */
	public void setSpecialPrice(Double specialPrice) {
		this.specialPrice = specialPrice;
	}

	/**
	 * @return the fromDate
	 */
	public String getFromDateStr() {
		return TextUtils.formatDate(fromDate);
	}

	/**
	 * @return the fromDate
	 */
	public Date getFromDate() {
		return fromDate;
	}

	/**
	 * @param fromDate
	 *            the fromDate to set
	 */
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	/**
	 * @return the toDate
	 */
	public String getToDateStr() {
		return TextUtils.formatDate(toDate);
	}

	/**
	 * @return the toDate
	 */
	public Date getToDate() {
		return toDate;
	}

	/**
	 * @param toDate
	 *            the toDate to set
	 */
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	/**
	 * @return the fromDateMillis
	 */
	public Long getFromDateMillis() {
		return fromDateMillis;
	}

	/**
	 * @param fromDateMillis
	 *            the fromDateMillis to set
	 */
	public void setFromDateMillis(Long fromDateMillis) {
		this.fromDateMillis = fromDateMillis;
	}

	/**
	 * @return the toDateMillis
	 */
	public Long getToDateMillis() {
		return toDateMillis;
	}

	/**
	 * @param toDateMillis
	 *            the toDateMillis to set
	 */
	public void setToDateMillis(Long toDateMillis) {
		this.toDateMillis = toDateMillis;
	}

	/**
	 * @return the editProductSimpleSku
	 */
	public String getEditProductSimpleSku() {
		return editProductSimpleSku;
	}

	/**
	 * @param editProductSimpleSku
	 *            the editProductSimpleSku to set
	 */
	public void setEditProductSimpleSku(String editProductSimpleSku) {
		this.editProductSimpleSku = editProductSimpleSku;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes all values to the Parcelable object. THIS ORDER HAS TO BE THE SAME AS THE Constructor.
	 * @param dest Destination Parcelable object where all the data will be saved in order to be recreated later
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// The price is unboxed here, so a null price throws; the -1 default avoids this unless
		// null is set explicitly.
		dest.writeDouble(price);
		dest.writeInt(quantity);
		dest.writeInt(reservedStock);
		dest.writeInt(totalStock);

		dest.writeInt((hasSize) ? 1 : 0);
		dest.writeParcelable(size, flags);

		dest.writeTypedList(mDatasetObject);

		dest.writeInt((hasSpecialPrice ? 1 : 0));
		dest.writeDouble(specialPrice);
		dest.writeSerializable(fromDate);
		dest.writeSerializable(toDate);
		dest.writeLong(fromDateMillis);
		dest.writeLong(toDateMillis);
		dest.writeString(editProductSimpleSku);
	}

	@Override
	public String getDescription() {
		StringBuilder builder = new StringBuilder();
		// The formatted summary is only built when the item is valid; otherwise, only a too-high
		// price produces a message.
		if (validate() && validateHighPrices()) {
			if (price != null) {
				builder.append(CurrencyFormatter.formatCurrency(price));
			}

			if (quantity > 0) {
				builder.append(" - ");
				builder.append(quantity);
			}

			if (mDatasetObject != null && mDatasetObject.isEmpty() == false && size != null) {
				builder.append(" - ");
				builder.append(size.getName());
			}

		} else if(price != null && !validateHighPrices()) {
            builder.append(String.format(CustomApplication.INSTANCE.getBaseContext().getString(R.string.STRING_CREATE_PRODUCT_TOO_HIGH_PRICE), "10.000.000"));
        }

		return builder.toString();
	}

	public static String getPriceFormatted(Double price) {
		// Locale.US forces a dot as the decimal separator, e.g. 1234.5 becomes "1234.50"
		// regardless of the device locale.
		return String.format(Locale.US, "%.2f", price);
	}

	/**
	 * Returns the date formatted
	 * @param date Date to be formatted
	 * @return date String in the yyyy-MM-dd format
	 */
	public static String getDateFormatted(Date date) {
		// Locale.US keeps the digits ASCII for the submitted yyyy-MM-dd value.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return dateFormat.format(date);
	}
	
	public Bundle getSubmitValues(int position) {

		Bundle bundle = new Bundle();

		// The Double is unboxed before it is compared with -1, so the null check must come first.
		if (price != null && price != -1) {
			String priceStr = getPriceFormatted(price);
			bundle.putString("ProductForm[price]" + getBundleKeyIndexStr(position), priceStr);
		}

		if (quantity > 0) {
			bundle.putInt("ProductForm[quantity]" + getBundleKeyIndexStr(position), quantity);
		}

		if (size != null) {
			bundle.putString("ProductForm[size]" + getBundleKeyIndexStr(position), size.getId());
		}

		// The special price and its dates are only sent when the flag is on; dates of 0 or less
		// are left out.
		if (hasSpecialPrice && specialPrice != null && specialPrice != -1) {
			String priceStr = getPriceFormatted(specialPrice);

			bundle.putString("ProductForm[specialprice]" + getBundleKeyIndexStr(position), priceStr);

			if (fromDateMillis != null && fromDateMillis > 0) {
				bundle.putString("ProductForm[datefrom]" + getBundleKeyIndexStr(position),
						getDateFormatted(new Date(fromDateMillis)));
			}
			if (toDateMillis != null && toDateMillis > 0) {
				bundle.putString("ProductForm[dateto]" + getBundleKeyIndexStr(position),
						getDateFormatted(new Date(toDateMillis)));
			}
		}

		return bundle;

	}

	@Override
	public Bundle getSubmitValues() {
		// -1 means no index suffix, giving keys such as "ProductForm[price]" instead of
		// "ProductForm[price][2]".
		return getSubmitValues(-1);
	}
	
	private String getBundleKeyIndexStr(int position) {
		if (position != -1) {
			return "[" + position + "]";
		}

		return "";
	}

	public boolean validate() {

		if (price == null || price == -1) {
			return false;
		}

		// A size is required only when there are size options to choose from, i.e. a non-empty
		// dataset list.
		if (quantity == -1) {
			return false;

		} else if (mDatasetObject != null && mDatasetObject.isEmpty() == false && size == null) {

			return false;
		}

		if (hasSpecialPrice) {
			// The special price must be strictly lower than the price; an equal price fails.
			if (specialPrice == null || specialPrice == -1 || getPriceDouble() <= getSpecialPriceDouble()) {
				return false;
			}
		}
		// A country maximum of 0 or less rejects every quantity.
		if (CustomApplication.INSTANCE.getCountry().getCreateMaxProdQuant() <= 0
				|| quantity > CustomApplication.INSTANCE.getCountry().getCreateMaxProdQuant()) {
			return false;
		}

		return true;
	}
	public boolean validateHighPrices() {

		// The limit is exclusive: 9999999.99 passes and 10000000 fails. Unboxing a null price
		// throws here.
		if (price < 10000000) {
			return true;
		}
		return false;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The new object starts from the empty constructor, so hasSize is always false on the
		// clone, and the dataset list is shared, not copied.
		PriceQualityObject object = new PriceQualityObject();

		object.price = this.price;
		object.quantity = this.quantity;
		object.reservedStock = this.reservedStock;
		object.totalStock = this.totalStock;
		object.size = this.size;
		object.mDatasetObject = this.mDatasetObject;
		object.hasSpecialPrice = this.hasSpecialPrice;
		object.specialPrice = this.specialPrice;
		object.fromDate = this.fromDate;
		object.toDate = this.toDate;
		object.fromDateMillis = this.fromDateMillis;
		object.toDateMillis = this.toDateMillis;
		
		return object;
	}

}
