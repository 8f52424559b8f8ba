/*
 * Holds one shopping cart line: a SimpleProduct extended with the chosen quantity, the quantity
 * picker entries, the shipping methods allowed for the item and the selected one, plus flags
 * marking it for delete or for a wishlist move. Instances come from a DetailedProduct (optionally
 * with a chosen variant), from another cart object, from a Parcel, or from JSON through the
 * SerializedName keys. generateShippingMethodsList filters a full method list down to this item's
 * allowed ids and fills two index-aligned lists. setSelectedShippingMethod derives a numeric id
 * from the chosen method. Quantity picker lists are built by initQuantity and capped at ten
 * entries plus the remove entry.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.SimpleProduct;

/**
 * 
 * Cart simple product object used to store some particularities like selected quantity, chosen shipping methods
 *
 */
public class ProductCartObject extends SimpleProduct implements Parcelable 
{
	/**
	 * Value of the first quantity picker entry, labelled "0", which stands for taking the item out
	 * of the cart.
	 */
	public static final String REMOVE_FROM_CART ="-1";
	/**
	 * Lets Android rebuild cart items from a Parcel through the protected Parcel constructor.
	 */
	public static final Creator<ProductCartObject> CREATOR = new Creator<ProductCartObject>() 
	{
		@Override
		public ProductCartObject createFromParcel(Parcel in) 
		{
			return new ProductCartObject(in);
		}

		@Override
		public ProductCartObject[] newArray(int size) 
		{
			return new ProductCartObject[size];
		}
	};
	/**
	 * Quantity picker entries; when built by initQuantity, index 0 is always the remove entry.
	 */
	private ArrayList<GenericObject> mQuantitiesList = new ArrayList<GenericObject>();
	private int mQuantity;
	/**
	 * Spinner entries of (id, label), kept index-aligned with mShippingMethodList by
	 * generateShippingMethodsList.
	 */
	private ArrayList<GenericObject> mShippingMethodsSpinnerList = new ArrayList<GenericObject>();
	private ShippingMethod mSelectedShippingMethod;
	/**
	 * Numeric form of the selected method's id; 0 when that id is empty.
	 */
	private int mSelectedShippingMethodId;
	private ArrayList<ShippingMethod> mShippingMethodList = new ArrayList<ShippingMethod>();
	@SerializedName("quantity_available")
	private int mQuantityAvailable;
	private Boolean mMarkedForDelete = false;
	private Boolean mMarkForWishlist = false;
	/**
	 * Ids of shipping methods allowed for this item; generateShippingMethodsList compares them to
	 * method ids ignoring case.
	 */
	@SerializedName("available_shipping_methods")
	private List<String> mAvailableShippingMethods;
	/**
	 * Only filled from JSON; it has no setter and is not written to a Parcel, so outside JSON
	 * parsing it stays 0.
	 */
	@SerializedName("coupon_money_value")
	private double mCouponValueMoney;
	private boolean mMaxQuantityChanged = false;
	private int mInitialQuantity = 0;

	public int getInitialQuantity() {
		return mInitialQuantity;
	}

	public void setInitialQuantity(int initialQuantity) {
		this.mInitialQuantity = initialQuantity;
	}

	/**
	 * Starts with a quantity of one and empty lists; the picker list stays empty until
	 * setQuantitiesList or generateQuantitiesList is called.
	 */
	public ProductCartObject()
	{
		mShippingMethodsSpinnerList = new ArrayList<GenericObject>();
		mShippingMethodList = new ArrayList<ShippingMethod>();
		mQuantitiesList = new ArrayList<GenericObject>();
		mMarkedForDelete = false;
		mMaxQuantityChanged = false;
		mMarkForWishlist = false;
		mQuantity = 1;
		mInitialQuantity = 0;
	}
	
	/**
	 * Wraps a detailed product with quantity one; like the default constructor it builds no
	 * quantity entries, and mAvailableShippingMethods stays null.
	 */
	public ProductCartObject(DetailedProduct product) 
	{
		super(product);
		mShippingMethodsSpinnerList = new ArrayList<GenericObject>();
		mShippingMethodList = new ArrayList<ShippingMethod>();
		mQuantitiesList = new ArrayList<GenericObject>();
		mMarkedForDelete = false;
		mMaxQuantityChanged = false;
		mMarkForWishlist = false;
		mQuantity = 1;	
	}
	
	/**
	 * Copies cart fields one by one. The two shipping lists and the allowed method ids are shared
	 * by reference with the source, while the selected method is copied into a new ShippingMethod.
	 * The quantity entries are rebuilt, and the delete, wishlist and max-quantity flags start
	 * false whatever the source held.
	 */
	public ProductCartObject(ProductCartObject productCartObject) 
	{
		setName(productCartObject.getName());
		setPrice(productCartObject.getPrice());
		setProductImage(productCartObject.getProductImage());
		setCartItemQuantity(productCartObject.getCartItemQuantity());
		setSpecialPrice(productCartObject.getSpecialPrice());
		if(productCartObject.getSelectedShippingMethod() != null)
		{
			setSelectedShippingMethod(new ShippingMethod(productCartObject.getSelectedShippingMethod()));
			// setSelectedShippingMethod has just derived an id from the method; the source's
			// stored id then overwrites it so both objects hold the same number.
			setSelectedShippingMethodId(productCartObject.getSelectedShippingMethodId());
		}
		
		setShippingMethodList(productCartObject.getShippingMethodList());
		setShippingMethodsSpinnerList(productCartObject.getShippingMethodsSpinnerList());
		
		setSku(productCartObject.getSku());
		setSimpleSku(productCartObject.getSimpleSku());
		
		setReservedStock(productCartObject.getReservedStock());
		setTotalStock(productCartObject.getTotalStock());
		
		setSizeVariation(productCartObject.getSizeVariation());
		
		setInWishlist(productCartObject.isInWishlist());
		
		setIsBuyable(productCartObject.isBuyable());
		
		setBrand(productCartObject.getBrand());
		
		// Uses getAvailableStock, called here after reserved and total stock have been copied.
		setQuantitiesList();
		
		setQuantityAvailable(productCartObject.getQuantityAvailable());
		setAllowCod(productCartObject.isAllowCod());
		setAvailableShippingMethods(productCartObject.getAvailableShippingMethods());
		
		
		mMarkedForDelete = false;
		mMarkForWishlist = false;
		mMaxQuantityChanged = false;
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass part;
	 * changing one side without the other misaligns every later read. Fields not in the Parcel
	 * keep their initializer values: the flags false, initial quantity and coupon value 0.
	 */
	protected ProductCartObject(Parcel in)
	{
		super(in);
		mQuantity = in.readInt();
		mQuantitiesList = in.createTypedArrayList(GenericObject.CREATOR);
		mShippingMethodsSpinnerList = in.createTypedArrayList(GenericObject.CREATOR);
		mShippingMethodList =  in.createTypedArrayList(ShippingMethod.CREATOR);
		mQuantityAvailable = in.readInt();
		mAvailableShippingMethods = in.createStringArrayList();
		mSelectedShippingMethod = in.readParcelable(ShippingMethod.class.getClassLoader());
		mSelectedShippingMethodId = in.readInt();
		
	}
	/**
	 * Builds a cart line for a chosen variant: simple SKU, stock and size come from associate,
	 * while wishlist, buyable and brand come from product. The quantity list is built after the
	 * associate's stock values are set.
	 */
	public ProductCartObject(DetailedProduct product, SimpleProduct associate) 
	{
		super(product);
		
		mQuantity = 1;	
		setSimpleSku(associate.getSku());
		setReservedStock(associate.getReservedStock());
		setTotalStock(associate.getTotalStock());
		setSizeVariation(associate.getSizeVariation());
		setInWishlist(product.isInWishlist());
		setIsBuyable(product.isBuyable());
		setQuantitiesList();
		setBrand(product.getBrand());
	}

	
	
	/**
	 * Rebuilds both shipping lists from scratch: each method in list whose id matches an allowed
	 * id, ignoring case, goes into mShippingMethodList and, as an (id, label) entry, into the
	 * spinner list, so index i names the same method in both. Order follows list; for example list
	 * [A, B, C] with allowed ids [c, a] gives [A, C]. An id repeated among the allowed ids adds
	 * its method more than once, and a null mAvailableShippingMethods with a non-empty list throws
	 * NullPointerException.
	 */
	public void generateShippingMethodsList(List<ShippingMethod> list)
	{
		mShippingMethodsSpinnerList.clear();
		mShippingMethodList.clear();
		for (ShippingMethod item : list) 
		{
			for (String availableMethodId : mAvailableShippingMethods)
				if(item.getId().equalsIgnoreCase(availableMethodId))
				{
					GenericObject genericItem = new GenericObject(item.getId(),
					item.getLabel());
					mShippingMethodsSpinnerList.add(genericItem);
					mShippingMethodList.add(item);
				}
		}
	}

	/**
	 * Writes the superclass part first, then this class's fields in the order the Parcel
	 * constructor reads them; the delete, wishlist and max-quantity flags, initial quantity and
	 * coupon value are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		super.writeToParcel(parcel, flags);
		parcel.writeInt(mQuantity);
		parcel.writeTypedList(mQuantitiesList);
		parcel.writeTypedList(mShippingMethodsSpinnerList);
		parcel.writeTypedList(mShippingMethodList);
		parcel.writeInt(mQuantityAvailable);
		parcel.writeStringList(mAvailableShippingMethods);
		parcel.writeParcelable(mSelectedShippingMethod, flags);
		parcel.writeInt(mSelectedShippingMethodId);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	/**
	 * Replaces the stored picker list with one for min(maxQuatity, 10) items and returns that same
	 * list; for example 25 gives the remove entry plus 10 quantity entries.
	 */
	public  ArrayList<GenericObject> generateQuantitiesList(int maxQuatity)
	{
		mQuantitiesList = initQuantity(Math.min(maxQuatity,10));
		return mQuantitiesList;
		
	}

	/**
	 * Works like generateQuantitiesList but takes the limit from getAvailableStock() and returns
	 * nothing.
	 */
	public void setQuantitiesList()
	{
		mQuantitiesList = initQuantity(Math.min(getAvailableStock(),10));
	}
	/**
	 * Builds a fresh list: the remove entry followed by entries whose first value is zero-based
	 * and second is one-based. For quantity 3 this gives ("-1","0"), ("0","1"), ("1","2"),
	 * ("2","3"). Zero or a negative quantity yields only the remove entry.
	 */
	public static ArrayList<GenericObject>  initQuantity(int quantity)
	{
		ArrayList<GenericObject> quantityList = new ArrayList<GenericObject>();
		//empty spot to remove item from shopping card
		quantityList.add(new GenericObject(REMOVE_FROM_CART, "0"));
		if(quantity > 0)
		{
			for (int i = 0; i < quantity; i++) 
			{
				// just diplay the data on a 1 to x format, the values need to be 0 to x
				quantityList.add(new GenericObject(String.valueOf(i),String.valueOf(i+1)));
			}
		}
		return quantityList;
		
	}
	
	public ArrayList<GenericObject> getQuantitiesList()
	{
		return mQuantitiesList;
	}
	
	public int getCartItemQuantity() 
	{
		return mQuantity;
	}


	public void setCartItemQuantity(int quantity) 
	{
		mQuantity = quantity;
	}


	public int getQuantityAvailable()
	{
		return mQuantityAvailable;
	}
	
	public void setQuantityAvailable(int quantity)
	{
		 mQuantityAvailable = quantity;
	}


	/**
	 * Stores the method and parses its id into mSelectedShippingMethodId: "" gives 0, "7" gives 7.
	 * A null method or id throws NullPointerException, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public void setSelectedShippingMethod(ShippingMethod selectedShippingMethod)
	{
		mSelectedShippingMethod = selectedShippingMethod;
		if(!mSelectedShippingMethod.getId().equals(""))
		{
			mSelectedShippingMethodId = Integer.valueOf(mSelectedShippingMethod.getId());
		}
		else
		{
			mSelectedShippingMethodId = 0;
		}
	}
	
	public ShippingMethod getSelectedShippingMethod()
	{
		return mSelectedShippingMethod;
	}
	/**
	 * Sets the id directly, without reading or changing mSelectedShippingMethod.
	 */
	public void setSelectedShippingMethodId(int selectedShippingMethodId)
	{
		 mSelectedShippingMethodId = selectedShippingMethodId;
	}
	
	public int getSelectedShippingMethodId()
	{
		return mSelectedShippingMethodId;
	}
	
	public void setMarkedForDelete(Boolean markedForDelete)
	{
		 mMarkedForDelete = markedForDelete;
	}
	
	public Boolean isMarkedForDelete()
	{
		return mMarkedForDelete;
	}
	
	/**
	 * Stores the given list itself, not a copy; generateShippingMethodsList later clears and
	 * refills whichever list is held here, so any other holder of that list sees the change.
	 */
	public void setShippingMethodsSpinnerList(ArrayList<GenericObject> shippingMethodsSpinnerList)
	{
		 mShippingMethodsSpinnerList = shippingMethodsSpinnerList;
	}
	
	public ArrayList<GenericObject> getShippingMethodsSpinnerList()
	{
		return mShippingMethodsSpinnerList;
	}
	
	/**
	 * Stores the given list itself; generateShippingMethodsList clears and refills it in place,
	 * which also affects any cart object sharing it through the copy constructor.
	 */
	public void setShippingMethodList(ArrayList<ShippingMethod> shippingMethodList)
	{
		 mShippingMethodList = shippingMethodList;
	}
	
	public ArrayList<ShippingMethod> getShippingMethodList()
	{
		return mShippingMethodList;
	}
	
	public void setMarkForWishlist(Boolean markForWishlist)
	{
		 mMarkForWishlist = markForWishlist;
	}
	
	public Boolean isMarkedForWishlist()
	{
		return mMarkForWishlist;
	}
	
	public void setAvailableShippingMethods(List<String> availableShippingMethods)
	{
		 mAvailableShippingMethods = availableShippingMethods;
	}
	
	public List<String> getAvailableShippingMethods()
	{
		return mAvailableShippingMethods;
	}
	
	public void setMaxQuantityChanged(boolean maxQuantityChanged)
	{
		 mMaxQuantityChanged = maxQuantityChanged;
	}
	
	public boolean getMaxQuantityChangedState()
	{
		return mMaxQuantityChanged;
	}
	public double getCouponValueMoney() 
	{
		return mCouponValueMoney;
	}	
}
