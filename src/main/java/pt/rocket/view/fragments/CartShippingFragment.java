/*
 * Runs the first checkout step. It loads the customer's addresses and selects one, then checks the
 * locally stored cart against the server. It then sends the cart with the chosen address, shipping
 * methods and optional pick-up station, and shows the returned orders grouped per seller. Replies
 * arrive in onSuccessEvent, which chains the flow: the address list leads to initAddresses, whose
 * posted auto-click and cartCheck produce REFRESH_CART, whose handler adjusts quantities and calls
 * setCart, whose SET_CART reply rebuilds the order list, pick-up panel and proceed button. Flags
 * shared across these callbacks decide which notices, popups and buttons appear after each reply.
 * Proceeding opens the payment step only when every product has a shipping method and a station is
 * chosen wherever pick-up shipping is selected.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CartRefreshRequest;
import pt.rocket.framework.requests.CartSetRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerAddressListRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.AddressesRecyclerAdapter;
import pt.rocket.view.adapters.CartListAdapter;
import pt.rocket.view.adapters.CartOrderRecyclerViewAdapter;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CheckoutSteps;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.MabayaProductsTableHelper;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.CartOrder;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.PickUpStation;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.BaseProduct;
import pt.rocket.view.objects.ShippingMethod;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Step One of the checkout process.
 */
/**
 * Fragment for showing Cart Shipping Step
 */
public class CartShippingFragment extends BaseFragment implements
		AddressesRecyclerAdapter.IItemClickListener, View.OnClickListener,
		CartListAdapter.IRemoveFromCart,
		CatalogAdapter.IWishListManagement,CartListAdapter.IStartEditMode

{

	/**
	 * Id of the pick up station shipping method
	 */
	private static final String PICK_UP_STATION_ID = "6";

	/**
	 * Set by removeFromCart and consumed by the next SET_CART reply, which shows the item-removed
	 * notice once and clears it.
	 */
	private boolean mCartItemRemoved = false;
	
	/**
	 * Read and cleared by the SET_CART reply to show the wishlist notice once; cancelEditChanges
	 * also clears it.
	 */
	private boolean mItemAddedWishlist = false;
	
	/**
	 * True between startEditMode and save or cancel; while set, address taps and the add and edit
	 * address buttons are ignored, and initAddresses skips its automatic address click.
	 */
	private boolean mEditMode = false;
	
	/**
	 * True when a product ships by pick-up station but no station has been chosen; the pick-up
	 * button then replaces the proceed-to-payment button.
	 */
	private boolean mIsPickUpMode = false;
	
	/**
	 * Set by the pick-up screen's callback so the next REFRESH_CART reply sends the cart with
	 * CHANGE instead of SET; cleared once used.
	 */
	private boolean mBackFromPickUpFragment = false;

	/**
	 * List of addresses to be displayed
	 */
	private ArrayList<Address> mAddressesList;

	/**
	 * List of products in cart that are retrieved from the local database
	 */
	private ArrayList<ProductCartObject> mCartProducts;

	/**
	 * RecyclerView for displaying addresses
	 */
	private RecyclerView mAddressesRecyclerView;

	/**
	 * Built from the last SET_CART response; proceed, validation, pick-up selection and
	 * cancelEditChanges all work from this order.
	 */
	private CartOrder mDefaultCartOrder;

	/**
	 * Address last tapped in the list; setCart reads its id and city id, so it must be set before
	 * any cart request is built.
	 */
	private Address mCurrentAddress;
	
	/**
	 * Station chosen in the pick-up screen, given the current address's city and region; null
	 * until one is chosen.
	 */
	private PickUpStation mCurrentpickUpStation;

	/**
	 * Order list whose adapter is replaced on each SET_CART reply and read back by edit mode and
	 * pick-up selection.
	 */
	private RecyclerView mOrdersList;

	private TextView mTotalView;

	private View mEditActionsContainer;

	private View mProceedToPayment;

	/**
	 * setSelectedPickStation casts the name, link and content views to CustomTextView, so the
	 * layout must supply that type for them.
	 */
	private View mPickUpStationButton;
	
	private View mPickUpStationLink;
	
	private View mPickUpStationName;
	
	private View mPickUpStationContent;
	
	private View mPickUpStationContainer;
	
	/**
	 * -1 means not chosen yet, in which case initAddresses falls back to the default shipping
	 * address; onResume restores it from the application-wide selection.
	 */
	private int mSelectedAddressPosition = -1;
	
	/**
	 * Index of the chosen station in the pick-up list, or -1 for none; validation, pick-up mode
	 * and the station id sent by setCart all depend on it not being -1.
	 */
	private int mSelectedPickStation = -1;
	
	/**
	 * Label of the pick-up shipping method, looked up from a SET_CART reply while still empty and
	 * reused in the tip text.
	 */
	private String mPickUpLabel = "";
	
	/**
	 * Set when a refresh lowers a cart quantity to the available stock; the next SET_CART reply
	 * shows the cart-changed popup and clears it.
	 */
	private boolean mMarkQuantityChanged = false;
	
	/**
	 * Gate for setCart: false until the first REFRESH_CART reply, so no cart is sent before stock
	 * has been checked.
	 */
	private boolean mCartSetExec = false;
	
	/**
	 * Set when proceeding fails validation; OK then removes products without shipping, and the
	 * following SET_CART reply retries proceed if no pick-up choice is pending. Cancel clears it.
	 */
	private boolean mIsPickUpValidateCall = false;
	
	/**
	 * Snapshot of the order adapter's data taken when edit mode starts or the pick-up screen
	 * opens; startEditMode scans it for pick-up shipping.
	 */
	private List<CartOrderDetails> mCurrentCartOrder;
	
	/**
	 * Sku of the last product sent to the wishlist; setupOrderInformation marks the matching cart
	 * item as in the wishlist and resets this to empty.
	 */
	private String mProductAddedSku = "";
	
	/**
	 * @return
	 * @see pt.rocket.view.fragments.BaseFragment#getFragmentType()
	 */
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.CHECKOUT_STEP_ONE;
	}
	

	/**
	 * @param savedInstanceState
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the shipping checkout step each time the fragment is created; the bundle carries
		// no extra data.
		Bundle trackBundle = new Bundle();
		TrackingManager.trackEvent(
				TrackingManager.TrackingEvent.CHECKOUT_SHIPPING, trackBundle);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A loaded but empty local cart sends the user back instead of showing an empty checkout.
		if (mCartProducts != null && mCartProducts.isEmpty()) {
			getBaseActivity().onBackPressed();
			return;
		}
		getBaseActivity().showLoading(false);
		getBaseActivity().hideFABMenu();
		getBaseActivity().hideLoading();
		
		// The chosen address position is kept application-wide so it outlives this view; onDestroy
		// resets it to -1.
		if (CustomApplication.getCurrentSelectedAddressPosition() != -1)
			mSelectedAddressPosition = CustomApplication.getCurrentSelectedAddressPosition();
	}
	
	/**
	 * Shows the chosen station's name and a comma-joined address in the pick-up panel and relabels
	 * the link to pick another station; mCurrentpickUpStation must be non-null.
	 */
	private void setSelectedPickStation(){
		
		String actualStation = "";
		// The place part is included only when present, giving address, place, region, city or
		// just address, region, city.
		if(!mCurrentpickUpStation.getPlace().isEmpty()){
			actualStation = mCurrentpickUpStation.getAddress() + ", "
							+ mCurrentpickUpStation.getPlace() + ", "
							+ mCurrentpickUpStation.getRegion() + ", "
							+ mCurrentpickUpStation.getCity();
		}else{
			actualStation = mCurrentpickUpStation.getAddress() + ", "
							+ mCurrentpickUpStation.getRegion() + ", "
							+ mCurrentpickUpStation.getCity();
		}
		mPickUpStationName.setVisibility(View.VISIBLE);
		((CustomTextView)mPickUpStationName).setText(mCurrentpickUpStation.getName());
		((CustomTextView) mPickUpStationLink)
				.setText(R.string.STRING_PICKUP_STATION_SELECT_ANOTHER);
		((CustomTextView)mPickUpStationContent).setText(actualStation);
	}

	/**
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	
	@Nullable
	@Override
	public View onCreateView(	LayoutInflater inflater, 
								ViewGroup container,
								Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.checkout_step_one_fragment,
				container, false);

		// The address request starts before the views are bound; its reply lands in onSuccessEvent
		// and starts the whole load chain through initAddresses.
		RequestManager.newRequest(new CustomerAddressListRequest())
				.setCallback(mResponseCallback).setRequestPriority(0)
				.execute();
		mAddressesRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.address_list);

		mOrdersList = (RecyclerView) rootView.findViewById(R.id.orders_list);
		mOrdersList.addItemDecoration(new SpacesItemDecoration(6));
		
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());

		mOrdersList.setLayoutManager(layoutManager);

		rootView.findViewById(R.id.add_address_button).setOnClickListener(this);
		mTotalView = (TextView) rootView.findViewById(R.id.cart_total);
		
		mEditActionsContainer = rootView.findViewById(R.id.edit_buttons);
		
		mProceedToPayment = rootView.findViewById(R.id.proceed_payment);
		mProceedToPayment.setOnClickListener(this);
		// Proceed stays unclickable until a SET_CART reply enables it, so mDefaultCartOrder is set
		// before the payment click handler reads it.
		mProceedToPayment.setClickable(false);
		
		View cancelEdit = rootView.findViewById(R.id.cancel_edit);
		cancelEdit.setBackgroundColor(0xFFF57C00);
		cancelEdit.setOnClickListener(this);
		
		View saveEdit = rootView.findViewById(R.id.save_edit);
		saveEdit.setBackgroundColor(0xFFF57C00);
		saveEdit.setOnClickListener(this);
		
		mPickUpStationButton = rootView.findViewById(R.id.select_pick_up);
		mPickUpStationLink = rootView.findViewById(R.id.add_pick_up_button);
		mPickUpStationContent = rootView.findViewById(R.id.add_pick_up_content);
		mPickUpStationName = rootView.findViewById(R.id.add_pick_up_name);
		mPickUpStationContainer = rootView.findViewById(R.id.pick_up_station_container);
		
		mPickUpStationButton.setOnClickListener(this);
		mPickUpStationLink.setOnClickListener(this);
		
		// When the view is rebuilt after a station was chosen, the fields still hold it, so the
		// panel is refilled and pick-up mode is reset until the next SET_CART reply recomputes it.
		if(mCurrentpickUpStation != null){
			setSelectedPickStation();
			mIsPickUpMode = false;
		}
		
		// Local database copy of the cart; REFRESH_CART replies are matched against it by simple
		// sku.
		mCartProducts = CartTableHelper.getCartEntries();
		
		CheckoutSteps mCheckoutSteps = (CheckoutSteps) rootView.findViewById(R.id.checkout_steps);
		mCheckoutSteps.activateStage(CheckoutSteps.Stage.STAGE_1);
		mCheckoutSteps.disableStage(CheckoutSteps.Stage.STAGE_2);
		mCheckoutSteps.disableStage(CheckoutSteps.Stage.STAGE_3);
		
		return rootView;
	}

	/**
	 * Handles the responses of the cart refresh, address list, cart set and
	 * add to wishlist requests.
	 * 
	 * @param request
	 * @see pt.rocket.view.fragments.BaseFragment#onSuccessEvent(BaseRequest)
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		ArrayList<ProductCartObject> response;
		
		switch (request.getEventType()) {
		
			case REFRESH_CART:
				
				// From here on setCart is allowed; updateQuantityState adjusts quantities to stock
				// and then sends the cart.
				mCartSetExec = true;
				response = ((CartRefreshRequest) request).getResponse();
				updateQuantityState(response);

				break;

			case GET_CUSTOMER_ADDRESSES_EVENT:
				CustomerAddressListRequest addressesRequest = (CustomerAddressListRequest) request;
				mAddressesList = addressesRequest.getResponse();
				// initAddresses selects an address and triggers cartCheck, which comes back here
				// as REFRESH_CART.
				initAddresses();

				break;
				
			case SET_CART:

				getBaseActivity().hideLoading();
				CartOrder cartOrder = ((CartSetRequest) request).getResponse();
				
				// With no orders returned there is nothing to check out, so the step is left.
				if (cartOrder.getCartOrders() == null || cartOrder.getCartOrders().isEmpty()) {
					getBaseActivity().onBackPressed();
				} else {
					setupOrderInformation(cartOrder);
					
					// True when any product currently has the pick-up method as its selected
					// shipping id.
					boolean isPickUpActive = pickupStationShippingActive(cartOrder.getCartOrders());
					
					// The panel shows when pick-up is selected and either the server lists
					// stations or a station was already chosen; otherwise the panel and pick-up
					// button hide and proceed shows.
					if(!cartOrder.getPickUpStations().isEmpty() && isPickUpActive ||
							(cartOrder.getPickUpStations().isEmpty()  && mCurrentpickUpStation != null && isPickUpActive)){
						
						mPickUpStationContainer.setVisibility(View.VISIBLE);
						// If we have a pick up station on this list
						// We gonna check if the mode is pick up mode or default mode
						mIsPickUpMode = pickUpStationModeOrDefaultMode(cartOrder);
						
						// Takes the label of the method whose id is the pick-up id; with several
						// matches the last one is kept.
						if(mPickUpLabel.isEmpty()){
							for(ShippingMethod method : cartOrder.getShippingMethods()){
								if(method.getId().equals(PICK_UP_STATION_ID))
									mPickUpLabel = method.getLabel();
							}
						}
							
						// In pick-up mode the content line shows a tip built from that label
						// instead of a station address.
						if(mIsPickUpMode)
							((CustomTextView)mPickUpStationContent).setText(String.format(getString(R.string.STRING_PICKUP_STATION_TIP), mPickUpLabel));

						// With no stations returned there is nothing to choose, so the
						// select-another link hides.
						if(cartOrder.getPickUpStations().isEmpty())
							mPickUpStationLink.setVisibility(View.GONE);
						else
							mPickUpStationLink.setVisibility(View.VISIBLE);
						
					}else {
						mPickUpStationContainer.setVisibility(View.GONE);
						mPickUpStationButton.setVisibility(View.GONE);
						mProceedToPayment.setVisibility(View.VISIBLE);
						mIsPickUpMode = false;
					}
					
					
					// Stored through the CartOrder(CartOrder) constructor; proceed, validation,
					// pick-up selection and cancelEditChanges read this order.
					mDefaultCartOrder = new CartOrder(cartOrder);

					// A new adapter is built on every reply, wired to this fragment for removal,
					// wishlist and start-of-edit callbacks.
					CartOrderRecyclerViewAdapter adapter = new CartOrderRecyclerViewAdapter.Builder(
							getBaseActivity())
							.withDataset(cartOrder.getCartOrders())
							.withShippingMethods(
									cartOrder.getShippingMethods())
							.withCartActionListener(this)
							.withWishlistManager(this)
							.withStartEditModeListener(this)
							.setEditable(true).build();

					adapter.setPickUpMode(mIsPickUpMode);
					mOrdersList.setAdapter(adapter);
					
					// Proceed is disabled when either the shipping or the payment method list is
					// empty; only an empty payment list also shows an error message.
					if (mDefaultCartOrder.getShippingMethods().isEmpty()
				    		|| mDefaultCartOrder.getPaymentMethods().isEmpty()) {
				    	
						mProceedToPayment.setEnabled(false);
						
						if (mDefaultCartOrder.getPaymentMethods().isEmpty()) {
							getBaseActivity().displayInformationMessage(getString(R.string.STRING_PAYMENT_ERROR_MESSAGE),
								true);
						}
				    } else {
				    	
				    	mProceedToPayment.setEnabled(true);
				    }

				}
				
				// The notices show only while the UI is active; otherwise the flags stay set and
				// the notices appear on a later reply.
				if (isFragmentUIActive() && !isDetached()) {
					if (this.mCartItemRemoved) {
						mCartItemRemoved = false;
						getBaseActivity()
						.displayInformationMessage(
								getString(R.string.STRING_CART_ITEM_REMOVED), false);
					}
					
					if(this.mItemAddedWishlist){
						mItemAddedWishlist = false;
						getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
					
					}
				}
				
				// Raised by updateQuantityState when stock shrank; shows the unavailable-items
				// dialog with the cart-changed message.
				if(mMarkQuantityChanged){
					mMarkQuantityChanged = false;
					showCheckoutPopup(R.string.STRING_CART_CHANGED_POPUP);
				}
				
				// After OK removed unshippable products, this reply retries proceed with a
				// programmatic click unless a station still has to be chosen.
				if(mIsPickUpValidateCall){
					mIsPickUpValidateCall = false;
					if(!mIsPickUpMode)
						mProceedToPayment.performClick();
				}
				
				// The response bundle's "validate" entry maps keys to lists of error codes; an
				// OUT_OF_STOCK code is shown as an error message, and break stops scanning that
				// entry's list at its first match.
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<String>> mMapErrorsFromValidate = (HashMap<String, ArrayList<String>>) request
						.getResponseBundle().getSerializable("validate");
				
				if (mMapErrorsFromValidate != null) {
					for (Map.Entry<String, ArrayList<String>> entry : mMapErrorsFromValidate
					.entrySet()) {
						for (String error : entry.getValue()) {
							if (error.equals("OUT_OF_STOCK")) {
								getBaseActivity().displayInformationMessage(error,true);
								break;
							}
						}
					}
				}
				
				// Proceed becomes clickable after any cart reply, whatever the checks above
				// decided.
				mProceedToPayment.setClickable(true);


				break;
			// Wishlist replies show a notice and flag the sku as wishlisted in the local cart
			// table, using the form data found in the response bundle.
			case ADD_ITEMS_TO_WISHLIST_EVENT:
				if (isFragmentUIActive() && !isDetached()) {
					getBaseActivity()
					.displayInformationMessage(
							getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
				}
				
				Bundle addToWishlistBundle = request.getResponseBundle();
				ContentValues addToWishlistContentValues = (ContentValues) addToWishlistBundle
						.getParcelable("form_data");

				if(addToWishlistContentValues != null) {
					String sku = addToWishlistContentValues
							.getAsString("sku");
					CartTableHelper.setInWishlist(sku, true);
				}

				break;
			default:
				break;
		}

	}
	
	/**
	 * Updates local products from refreshed stock: each local product whose simple sku matches a
	 * refreshed one gets the new available quantity, and a cart quantity above stock is lowered to
	 * it and flagged. For example, 5 in the cart with 3 available becomes 3 and raises the
	 * cart-changed popup. The cart is then sent, with CHANGE instead of SET when coming back from
	 * the pick-up screen.
	 */
	private void updateQuantityState(ArrayList<ProductCartObject> response) {
	
		for(ProductCartObject newProduct : response){
			for(ProductCartObject oldProduct : mCartProducts){
				if(newProduct.getSimpleSku().equals(oldProduct.getSimpleSku())){

					if (oldProduct.getCartItemQuantity() > newProduct.getQuantityAvailable()) {
						mMarkQuantityChanged =  true;
						oldProduct.setMaxQuantityChanged(mMarkQuantityChanged);
						oldProduct.setCartItemQuantity(newProduct.getQuantityAvailable());
					}
					oldProduct.setQuantityAvailable(newProduct.getQuantityAvailable());
				}
			}
		}
		
		//setting the cart
		if(!mBackFromPickUpFragment)
			setCart(mCartProducts, CartSetRequest.ActionTypes.SET);
		else{
			mBackFromPickUpFragment = false;
			setCart(mCartProducts, CartSetRequest.ActionTypes.CHANGE);
		}
			
	}
	
	/**
	 * Builds a two-button dialog with this fragment passed as listener; onClick handles its
	 * ok_button and cancel_button ids and dismisses mDialog.
	 */
	private void showCheckoutPopup(int mesage_id) {

		String title = getString(R.string.STRING_UNAVAILABLE_ITEMS_TITLE);
		String message = getString(mesage_id);
		String positive_btn = getString(R.string.STRING_USERVALIDATION_PROCEED);
		String negative_btn = getString(R.string.STRING_CANCEL);

		mDialog = DialogGenericFragment.newInstance(
				title, 
				message,
				positive_btn,
				negative_btn,
				this, 
				R.layout.dialog_generic_2buttons, 
				DialogGenericFragment.DialogType.DIALOG_GENERIC);

		// When the UI is inactive the dialog is not shown, but mDialog still holds it.
		if (isFragmentUIActive())
			mDialog.show(getFragmentManager(), null);

	}

	/**
	 * Handles a failed request. In this method the loading bar is hidden
	 * and the user is notified the error.
	 * 
	 * @param request
	 * @see pt.rocket.view.fragments.BaseFragment#onErrorEvent(BaseRequest)
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// If the base activity handles the error itself, only the loading indicator is hidden;
		// otherwise the detailed server message is shown.
		Bundle bundle = request.getResponseBundle();
		if (getBaseActivity().handleErrorResponse(bundle)) {

			getBaseActivity().hideLoading();
		} else {
			String mErrorMessage = bundle
					.getString("response_error_detailed_message_key");

			getBaseActivity().hideLoading();
			getBaseActivity().displayInformationMessage(mErrorMessage,
					true);
			
			// A server message asking for at least one product means the cart is empty, so the
			// step is left; contains also catches the text inside a longer message.
			if (mErrorMessage.equalsIgnoreCase("Please add at least one product.") || mErrorMessage.contains("Please add at least one product.")) {
				getBaseActivity().onBackPressed();
			}
		}

		// Returns true in every branch.
		return true;
	}

	/**
	 * Stores the shipping method into each of the CartProduct objects
	 * of the cart order details of the CartOrder object
	 * 
	 * @param order
	 */
	private void setupOrderInformation(CartOrder order) {
		// Set when a pick-up product must switch to another method because no station is
		// available; the cart is then sent again with CHANGE after the loop.
		boolean changeShippingMethodIfPickupStation = false;
		mTotalView.setText(String.format(getString(R.string.STRING_STEP_ONE_TOTAL),
				CurrencyFormatter.formatCurrency(order.getCartTotal())));
		mTotalView.setVisibility(View.VISIBLE);
		ArrayList<ProductCartObject> cartItems;
		// Iterates order.getCount() groups, which must not exceed the size of getCartOrders().
		for (int index = 0, size = order.getCount(); index < size; ++index) {
			CartOrderDetails orderDetails = order.getCartOrders().get(index);
			// Attaches the seller whose screen name matches case-insensitively; with several
			// matches the last one wins.
			for (ProductSeller seller : order.getSellers()) {
				if (seller.getScreenName().equalsIgnoreCase(orderDetails.getSellerName())) {
					orderDetails.setProductSeller(seller);
				}
			}
			// Only the shipping method whose id matches the group's method updates its items; a
			// group with no matching method keeps its items unchanged.
			for (ShippingMethod method : order.getShippingMethods()) {
				if (method.getId().equalsIgnoreCase(orderDetails.getShippingMethod())) {

					cartItems = orderDetails.getCartItems();

					for (ProductCartObject productCartObject : cartItems) {
						
						String sku = productCartObject.getSimpleSku();
						
						//has pickUp
						if(method.getId().equals(PICK_UP_STATION_ID)){
							if(order.getPickUpStations().isEmpty() && mCurrentpickUpStation != null ||
								order.getPickUpStations().isEmpty() == false ){
								
								productCartObject.setSelectedShippingMethod(method);
								productCartObject.generateShippingMethodsList(order.getShippingMethods());
								CartTableHelper.setSelectedShippingID(sku, Integer.valueOf(method.getId()));
							}else{
								//Checking if we have an option other than pick up
								// for the current seller
								if(productCartObject.getAvailableShippingMethods().size() > 1){
									setNextAvailableShipping(productCartObject, order.getShippingMethods(), orderDetails);
									changeShippingMethodIfPickupStation = true;
								}else{
									//pick up is the only shipping method, so the product
									//is left without any shipping method
									productCartObject.setAvailableShippingMethods(new ArrayList<String>());
								}
							}
						}else{
							productCartObject.setSelectedShippingMethod(method);
							productCartObject.generateShippingMethodsList(order
									.getShippingMethods());
							CartTableHelper.setSelectedShippingID(sku,
									Integer.valueOf(method.getId()));
						}
							
						
						// We need to set two initial quantities
						// The initial quantity at first time that the
						// shopping bag
						// is opened
						// and the actual quantity selected in checkout
						productCartObject.setInitialQuantity(productCartObject.getQuantity());
						productCartObject.setCartItemQuantity(productCartObject.getQuantity());
						
						// Compares the full sku, not the simple sku, with the last wishlist
						// addition.
						if(productCartObject.getSku().equals(mProductAddedSku)){
							productCartObject.setInWishlist(true);
							mProductAddedSku = "";
						}
								
						// Both quantities are persisted so setDefaultQuantity can restore the
						// initial one when an edit is cancelled.
						CartTableHelper.setQuantOfProduct(sku, productCartObject.getQuantity());
						CartTableHelper.setInitialQuantityOfProduct(sku, productCartObject.getInitialQuantity());
												
						// Copies the max-quantity-changed flag that updateQuantityState set on the
						// local product onto the server-built object, matched by simple sku.
						for(ProductCartObject localProduct : mCartProducts){
							if(localProduct.getSimpleSku().equals(productCartObject.getSimpleSku())){
								productCartObject.setMaxQuantityChanged(localProduct.getMaxQuantityChangedState());
							}
						}
					}
				}
			}
		}
		// Resends the whole local cart with the switched methods; the reply returns as another
		// SET_CART.
		if(changeShippingMethodIfPickupStation){
			setCart(CartTableHelper.getCartEntries(),CartSetRequest.ActionTypes.CHANGE);
		}
	}

	/**
	 * Ignored in edit mode. A new position moves the highlight, resends the cart with SET for the
	 * new address and stores the position application-wide; tapping the current one only refreshes
	 * the highlight.
	 */
	@Override
	public void onItemClick(int position, View v) {
		AddressesRecyclerAdapter adapter = ((AddressesRecyclerAdapter) mAddressesRecyclerView
				.getAdapter());
		
		if (!mEditMode){
			if (CustomApplication.getCurrentSelectedAddressPosition() != position) {
				mCurrentAddress = mAddressesList.get(position);
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				// mCurrentAddress is assigned first because setCart reads its id.
				setCart(CartTableHelper.getCartEntries(), CartSetRequest.ActionTypes.SET);
				CustomApplication.setCurrentSelectedAddressPosition(position);
		       
			} else {
				mCurrentAddress = mAddressesList.get(position);
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * True only when the order lists stations and one has the same id as the chosen station; used
	 * to pass -1 when the chosen station is no longer offered.
	 */
	private boolean setSelectedPickUpStationPosition(){
		boolean selected = false;
		if(mDefaultCartOrder.getPickUpStations() != null && 
				!mDefaultCartOrder.getPickUpStations().isEmpty()){
			if(mCurrentpickUpStation != null)
				for(PickUpStation station : mDefaultCartOrder.getPickUpStations()){
					if(station.getIdPickupstation().equals(mCurrentpickUpStation.getIdPickupstation())){
						selected = true;
					}
				}
		}
		
		return selected;
	}
	
	/**
	 * Builds the CartSetRequest form: indexed sku, quantity and optional shipping id for each
	 * buyable product, then address id, the address's city id and the station id. SET skips
	 * products with zero quantity, while CHANGE includes them, so deleted items go out with
	 * quantity 0. Does nothing until mCartSetExec is true.
	 */
	private void setCart(ArrayList<ProductCartObject> cartProducts,CartSetRequest.ActionTypes action) {
		if(mCartSetExec){
			Bundle bundle = new Bundle();
			
			ProductCartObject mProduct;
			ContentValues values = new ContentValues();
			boolean isPickUpSelected = false;
	
			getBaseActivity().showLoading(false);
	
			for (int index = 0, size = cartProducts.size(); index < size; ++index) {
				mProduct = cartProducts.get(index);
				
				if(action == CartSetRequest.ActionTypes.SET){
					if (mProduct.isBuyable() && mProduct.getCartItemQuantity() > 0) {
						// Keys use the list index, so skipped products leave gaps; with product 1
						// skipped only indexes 0 and 2 are sent. The plain sku is the fallback
						// when no simple sku exists.
						if(mProduct.getSimpleSku() != null)
							values.put(String.format(CartSetRequest.PRODUCT_SKU, index),
									mProduct.getSimpleSku());
						else
							values.put(String.format(CartSetRequest.PRODUCT_SKU, index),
									mProduct.getSku());
						values.put(String.format(CartSetRequest.PRODUCT_QUANTITY,
								index), mProduct.getCartItemQuantity());
						// A selected shipping id of 0 is treated as none, so no shipping key is
						// sent.
						if(mProduct.getSelectedShippingMethodId() != 0){
							values.put(String.format(CartSetRequest.PRODUCT_SHIPPING, index),
									mProduct.getSelectedShippingMethodId());
							// The Integer is unboxed, so == compares numeric values.
							if(mProduct.getSelectedShippingMethodId() == Integer.valueOf(PICK_UP_STATION_ID)){
								isPickUpSelected = true;
							}
						}
					}
				}else{
					if (mProduct.isBuyable()) {
						if(mProduct.getSimpleSku() != null)
							values.put(String.format(CartSetRequest.PRODUCT_SKU, index),
									mProduct.getSimpleSku());
						else
							values.put(String.format(CartSetRequest.PRODUCT_SKU, index),
									mProduct.getSku());
						values.put(String.format(CartSetRequest.PRODUCT_QUANTITY,
								index), mProduct.getCartItemQuantity());
						if(mProduct.getSelectedShippingMethodId() != 0){
							values.put(String.format(CartSetRequest.PRODUCT_SHIPPING, index),
									mProduct.getSelectedShippingMethodId());
							if(mProduct.getSelectedShippingMethodId() == Integer.valueOf(PICK_UP_STATION_ID)){
								isPickUpSelected = true;
							}
						}
					}
				}
				
			}
	
			
			// Requires mCurrentAddress; the pick-up city id is taken from the address, not from
			// the station.
			values.put(CartSetRequest.ADDRESS_ID, mCurrentAddress.getId());
			values.put(CartSetRequest.PICKUP_STATION_CITY_ID, mCurrentAddress.getFkCustomerAddressCity());
			
			// The station id is sent only when a station index is set, some sent product uses
			// pick-up shipping and a station object exists.
			if(mSelectedPickStation != -1 && isPickUpSelected && mCurrentpickUpStation != null)
				values.put(CartSetRequest.PICKUP_STATION_ID, mCurrentpickUpStation.getIdPickupstation());
			
			// The action is passed as its enum ordinal.
			bundle.putInt("action_type", action.ordinal());
			bundle.putParcelable("form_data", values);
	
			RequestManager.newRequest(new CartSetRequest()).setParameters(bundle)
					.setRequestPriority(0).setCallback(mResponseCallback).execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel_edit:
				cancelEditChanges();
				break;
				
			case R.id.save_edit:
				saveEditChanges();
				break;
				
			case R.id.add_address_button:
				if(!mEditMode)
					onClickAddNewAddress();
				break;
			
			case R.id.add_pick_up_button:
			case R.id.select_pick_up:
				onClickSelectPikUpStation();
				break;
				
			// Attaches the selected address and any chosen station to the order, then opens the
			// payment step if validation passes; otherwise it flags a pending validation and shows
			// the unshippable-products popup.
			case R.id.proceed_payment:
				
				Bundle bundle  = new Bundle();
				mDefaultCartOrder.setSelectedAddress(mCurrentAddress);
				if(mDefaultCartOrder.getPickUpStations() != null && mCurrentpickUpStation != null){
					mDefaultCartOrder.setPickUpStationSelected(mCurrentpickUpStation);
				}
				
				bundle.putParcelable("cart_order", mDefaultCartOrder);
				
				
				if(validateOrder(mDefaultCartOrder)){
					ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_TWO)
					.setParameters(bundle).addToBackstack().setIsSingleInstance(true)
					.show(
							getBaseActivity(),
                             new Builder()
                                          .withTitle(R.string.STRING_SETTINGS_PAYMENT_LABEL)
                                           .withBackButtonEnabled(true));
					// Reports checkout step 2 with the local cart products.
					GTMTracker.pushCheckoutSteps(mCartProducts, 2, "", mDefaultCartOrder);
				}else{
					mIsPickUpValidateCall = true;
					showCheckoutPopup(R.string.STRING_REVIEW_UNSHIPPABLE_PRODUCTS);
				}
				
				break;
				
			case R.id.customer_address_edit:
				if(!mEditMode)
					onClickEditAddress(mCurrentAddress, mAddressesList.size());
				break;

			case R.id.ok_button:

				// Only the popup from failed validation removes products without shipping; the
				// cart-changed popup just closes.
				if (mIsPickUpValidateCall)
					removeItemFromCart(mDefaultCartOrder);	
				mDialog.dismiss();
				break;

			case R.id.cancel_button:
				// Cancelling drops the pending validation, so the next SET_CART reply will not
				// retry proceed.
				mIsPickUpValidateCall = false;
				if (mDialog != null && mDialog.isVisible()) {
					mDialog.dismiss();
				}
				break;
		}
	}
	
	/**
	 * Discards edit-mode changes without sending a request: the order is rebuilt through the
	 * CartOrder(CartOrder) constructor, each product's shipping and quantity are restored, and the
	 * result goes back to the adapter.
	 */
	private void cancelEditChanges(){
		
		hideEditControl();
		CartOrderRecyclerViewAdapter adapter = ((CartOrderRecyclerViewAdapter)mOrdersList.getAdapter());
		mDefaultCartOrder = new CartOrder(mDefaultCartOrder);
		mItemAddedWishlist = false;
		mCartItemRemoved = false;
		
		setDefaultShipping();
		setDefaultQuantity();
		
		adapter.setDataset(mDefaultCartOrder.getCartOrders());
		adapter.notifyDataSetChanged();
		
		mTotalView.setVisibility(View.VISIBLE);
		
		// hideEditControl ran with the old pick-up mode; this call sets the proceed and pick-up
		// buttons for the restored order.
		mIsPickUpMode = pickUpStationModeOrDefaultMode(mDefaultCartOrder);
		
		mEditMode = false;
	}
	
	/**
	 * Gives every item in a group the method named by the group; an id not in the order's list
	 * yields the empty ShippingMethod from findShippingMethodById.
	 */
	private void setDefaultShipping(){
		if(mDefaultCartOrder != null && mDefaultCartOrder.getCartOrders() != null){
			for(CartOrderDetails details : mDefaultCartOrder.getCartOrders()){
				ArrayList<ProductCartObject> cartItems = details.getCartItems();
				int size  = cartItems.size();
				
				ShippingMethod shippingMethod = findShippingMethodById(details.getShippingMethod(), mDefaultCartOrder.getShippingMethods());
				
				for(int i = 0; i < size; i++){
					ProductCartObject prod = cartItems.get(i);
					prod.setSelectedShippingMethod(shippingMethod);
				}
					
			}
		}
	}
	
	/**
	 * Restores each item's cart quantity, in memory and in the local table, to the initial
	 * quantity stored by setupOrderInformation.
	 */
	private void setDefaultQuantity(){
		
		for(CartOrderDetails details : mDefaultCartOrder.getCartOrders()){
			ArrayList<ProductCartObject> cartItems = details.getCartItems();
			int size  = cartItems.size();
			
			for(int i = 0; i < size ; i++){
				ProductCartObject prod = cartItems.get(i);
				String currentSku = prod.getSimpleSku();
				int default_quantity = CartTableHelper.getInitialQuantityOfProduct(currentSku);
				
				CartTableHelper.setQuantOfProduct(currentSku, default_quantity);
				prod.setCartItemQuantity(default_quantity);
			}
		}
	}
	
	/**
	 * Applies edit mode: products marked for delete get quantity 0 and leave the local cart and
	 * the Mabaya table, marked products go to the wishlist, and the full list is sent with CHANGE
	 * so zero quantities reach the server. Without an adapter nothing is sent but edit mode still
	 * ends.
	 */
	private void saveEditChanges(){
		
		CartOrderRecyclerViewAdapter adapter = ((CartOrderRecyclerViewAdapter)mOrdersList.getAdapter());
		if(adapter!=null){
			List<CartOrderDetails> ordersToCheck = adapter.getDataset();
			ArrayList<ProductCartObject> listOfProdToCheck = new ArrayList<ProductCartObject>();
			for(CartOrderDetails det : ordersToCheck)
				listOfProdToCheck.addAll(det.getCartItems());
			
			for(ProductCartObject prod : listOfProdToCheck){
				if(prod.isMarkedForDelete()){
					prod.setCartItemQuantity(0);
					CartTableHelper.deleteProductFromCart(prod.getSimpleSku());
					MabayaProductsTableHelper.removeFromMabayaTable(prod.getSimpleSku());
				}
				if(prod.isMarkedForWishlist())
					addToWishlist(prod);
			}
			
			setCart(listOfProdToCheck, CartSetRequest.ActionTypes.CHANGE);
		}
		
		hideEditControl();
		mEditMode = false;
	}
	
	/**
	 * Hides the total and proceed; in edit mode the save and cancel buttons show, otherwise the
	 * pick-up button does.
	 */
	private void showEditControl(){
		mTotalView.setVisibility(View.INVISIBLE);
		mProceedToPayment.setVisibility(View.GONE);
		
		if(mEditMode){
			mEditActionsContainer.setVisibility(View.VISIBLE);
			mPickUpStationButton.setVisibility(View.GONE);
		}else{
			mPickUpStationButton.setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Picks between the proceed and pick-up buttons by mIsPickUpMode, so that flag must be current
	 * before calling.
	 */
	private void hideEditControl(){
		mEditActionsContainer.setVisibility(View.GONE);
		
		if(mIsPickUpMode){
			mProceedToPayment.setVisibility(View.GONE);
			mPickUpStationButton.setVisibility(View.VISIBLE);
		}else{
			mProceedToPayment.setVisibility(View.VISIBLE);
			mPickUpStationButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the server for fresh data on every local cart product by simple sku; the reply is
	 * handled as REFRESH_CART, and the proceed flag travels in the bundle.
	 */
	private void cartCheck(boolean proceed) {
		Bundle bundle = new Bundle();
		ProductCartObject mProduct;
		ContentValues values = new ContentValues();

		for (int i = 0, size = mCartProducts.size(); i < size; i++) {
			mProduct = mCartProducts.get(i);
			values.put(String.format(CartRefreshRequest.PRODUCT_INDEX, i),
					mProduct.getSimpleSku());
		}

		bundle.putParcelable("form_data", values);
		bundle.putBoolean("proceed", proceed);

		RequestManager.newRequest(new CartRefreshRequest())
				.setParameters(bundle).setRequestPriority(0)
				.setCallback(mResponseCallback).execute();
	}

	/**
	 * Returns the last method whose id matches case-insensitively, or a new empty ShippingMethod
	 * when none does, so the result is never null.
	 */
	private ShippingMethod findShippingMethodById(String shippingMethodID, ArrayList<ShippingMethod> shippingMethodsArray) {
		ShippingMethod method = new ShippingMethod();
		for (int index = 0, size = shippingMethodsArray.size(); index < size; ++index) {
			if (shippingMethodsArray.get(index).getId().equalsIgnoreCase(shippingMethodID)) {
				method = shippingMethodsArray.get(index);
			}
		}
		return method;
	}

	/**
	 * Only flags the removal so the next SET_CART reply shows a notice.
	 */
	@Override
	public void removeFromCart(String sku) {
		mCartItemRemoved = true;
	}

	
	/**
	 * Sends the product's sku as both the sku and the simple product, and remembers it so the next
	 * setupOrderInformation marks the item as wishlisted.
	 */
	private void addToWishlist(final BaseProduct product) {
		Bundle bundle = new Bundle();
		ContentValues values = new ContentValues();

		values.put("sku", product.getSku());
		values.put("product_simple", product.getSku());
		
		bundle.putParcelable("form_data", values);

		mProductAddedSku = product.getSku();
		RequestManager.newRequest(new CustomerAddWishlistRequest())
				.setParameters(bundle).setCallback(mResponseCallback)
				.execute();
	}
	
	private void onClickEditAddress(Address address, int addressCount) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("address", address);
		bundle.putInt("address_count", addressCount);
		ScreenManager
				.newScreen(FragmentType.EDIT_ADDRESS)
				.setParent(FragmentType.ADDRESSES).setParameters(bundle)
				.show(getBaseActivity());
	}
	
	/**
	 * Handed to the pick-up list screen. A chosen station gets the current address's city and
	 * region, which setSelectedPickStation displays, and its list index is stored; returning sets
	 * the flag that makes the next refresh send CHANGE.
	 */
	private final ISelectPickUp mSelectPickStationCallbak = new ISelectPickUp() {
		@Override
		public void setSelectedPickUpStation(int position, PickUpStation pickStation) {
			mCurrentpickUpStation = pickStation;
			mCurrentpickUpStation.setCity(mCurrentAddress.getCity());
			mCurrentpickUpStation.setRegion(mCurrentAddress.getRegion());
			mSelectedPickStation = position;
		}

		@Override
		public void backFromPickUpFragment(boolean fromFragment) {
			
			mBackFromPickUpFragment = true;
		}
	};
	
	/**
	 * Implemented by the callback above and handed to PickUpStationListFragment through
	 * setCallbak.
	 */
	public interface ISelectPickUp {
		void setSelectedPickUpStation(int position, PickUpStation pickStation);
		
		void backFromPickUpFragment(boolean fromFragment);
	}
	
	/**
	 * Prefers the station the server marks as selected, otherwise keeps the previous index; the
	 * index is passed only while the chosen station is still listed, else -1. The region and city
	 * label comes from the current address.
	 */
	private void onClickSelectPikUpStation() {
		Bundle arguments = new Bundle();
		
		int selectedPockUpStation = findSelectedPickUpStationIndex(mDefaultCartOrder.getPickUpStations());
		
		mSelectedPickStation = selectedPockUpStation >= 0 ? selectedPockUpStation : mSelectedPickStation;
		arguments.putInt("pick_up_station_selected", setSelectedPickUpStationPosition() ? mSelectedPickStation : -1);
		arguments.putParcelableArrayList("pick_up_station_list", mDefaultCartOrder.getPickUpStations());
		arguments.putString("region_city", mCurrentAddress.getRegion() + ", " +mCurrentAddress.getCity());
				
		((PickUpStationListFragment) ScreenManager
				.newScreen(FragmentType.PICKUP_SATION)
				.setParent(FragmentType.ADDRESSES).setParameters(arguments)
				.show(getBaseActivity())).setCallbak(mSelectPickStationCallbak);
		
		//setting the last edit before moving to pick pick up fragment
		CartOrderRecyclerViewAdapter adapter = ((CartOrderRecyclerViewAdapter)mOrdersList.getAdapter());
		// Snapshots the adapter's dataset into mCurrentCartOrder.
		if(adapter!=null)
			mCurrentCartOrder  = adapter.getDataset();
		
	}
	
	
	/**
	 * Opens the add-address screen; when the application's address-added flag is set afterwards,
	 * initAddresses selects the last address.
	 */
	private void onClickAddNewAddress() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("has_address", true);
		ScreenManager
				.newScreen(FragmentType.ADD_NEW_ADDRESS)
				.setParent(FragmentType.ADDRESSES).setParameters(bundle)
				.show(getBaseActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the application-wide address choice so a later checkout starts from the default
		// shipping address.
		CustomApplication.setCurrentSelectedAddressPosition(-1);
		
	}

	/**
	 * Builds the horizontal address list and selects an address: the last one if one was just
	 * added, else the saved or default one.
	 */
	private void initAddresses() {

		if(mSelectedAddressPosition == -1){
			mSelectedAddressPosition = findShippingAddressIndex();
		}
		
		AddressesRecyclerAdapter mAdressesAdapter = new AddressesRecyclerAdapter.Builder()
				.withDataSet(mAddressesList).withOnClickListener(this)
				.build(getBaseActivity());
		
		// Tablets use a smaller side margin between address cards.
		int margin = getBaseActivity().isTablet() ? 4 : 10;
		
		mAddressesRecyclerView.addItemDecoration(new SpacesItemDecoration(margin, 0, margin, 0));
        
		mAdressesAdapter.setOnItemClickListener(this);
        
        mAddressesRecyclerView.setAdapter(mAdressesAdapter);

        // Reverses the layout only for RTL before JELLY_BEAN_MR1, where the platform lacks
        // built-in RTL layout support.
        LinearLayoutManager addressLayMan = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1);
        mAddressesRecyclerView.setLayoutManager(addressLayMan);
        mAddressesRecyclerView.setNestedScrollingEnabled(false);

		// If there are addresses displayed, the newly added or the selected
		// one is scrolled to and clicked

		if (!mAddressesList.isEmpty()) {
			int selectedPosition;
			if (CustomApplication.isAddressAdded()){
				
				CustomApplication.setAddressAdded(false);
				// A new address sits at the end of the list, so the last index is used; the flag
				// is cleared so this happens once.
				selectedPosition = mAddressesList.size() - 1;
				
			}else{
				
				selectedPosition = mSelectedAddressPosition;
			}
				
			mAddressesRecyclerView.getLayoutManager().scrollToPosition(selectedPosition);
			
			if (!mEditMode) {
				final int addressIndex = selectedPosition;
				// The click is posted so it runs after the RecyclerView has laid out the
				// scrolled-to item; if no view holder exists yet, no address is selected and no
				// refresh is sent.
				Handler handler = new Handler(); 
				handler.post(new Runnable() { 
					  public void run() { 
					    if (null != mAddressesRecyclerView.findViewHolderForAdapterPosition(addressIndex)
					     && mAddressesRecyclerView.findViewHolderForAdapterPosition(addressIndex).itemView != null) {
					     mAddressesRecyclerView.findViewHolderForAdapterPosition(addressIndex).itemView.performClick();
					     // The click reaches onItemClick through the adapter and sets
					     // mCurrentAddress before cartCheck starts the refresh that later calls
					     // setCart.
					     cartCheck(false);
					   }
					  }
				});
			}
		}
	}
	
	/**
	 * Index of the last address flagged as default delivery or shipping, or 0 when none is,
	 * including for an empty list.
	 */
	private int findShippingAddressIndex(){
		int defaultShipping = 0;
		for(int index = 0, size = mAddressesList.size(); index < size ; index++ )
			if(mAddressesList.get(index).isDefaultDeliveryOrShipping()){
				defaultShipping = index;
			}
		return defaultShipping;
	}
	
	/**
	 * Checks every product in every group; a single failure makes the whole order invalid, and the
	 * loops do not stop early.
	 */
	private boolean validateOrder(CartOrder cartOrder){
		
		boolean mOrderValidation = true;
		
		//check if there are sellers with out any shipping method 
		for(CartOrderDetails details : cartOrder.getCartOrders()){
			for(ProductCartObject product : details.getCartItems()){
				if(product.getAvailableShippingMethods().isEmpty()){
					mOrderValidation = false;
				}else{
					//check if pick up is the selected shipping method
					// and no pick up station is selected, as the order
					// can't continue without a pick up station address
					if(product.getSelectedShippingMethod() != null)
						if(product.getSelectedShippingMethod().getId().equals(PICK_UP_STATION_ID) 
								&& mSelectedPickStation == -1){
							mOrderValidation = false;
						}
				}
			}
		}
		
		return mOrderValidation;
	}
	
	/**
	 * Returns the index of the first station marked selected, or -1. position is raised before
	 * each check, so for stations [not selected, selected] it ends at 1.
	 */
	private int findSelectedPickUpStationIndex(List<PickUpStation> listPickUps){
		int position = -1;
		int pickUpPosition = -1;
		
		boolean selected = false;
			
		for(PickUpStation pickStation : listPickUps){
			position += 1;
			if(pickStation.getIsSelected()){
				selected = true;
				break;
			}
		}
		pickUpPosition = selected ? position : pickUpPosition;
			
		return pickUpPosition;
	}
	
	/**
	 * Zeroes each product with no shipping method and deletes it locally, then sends every product
	 * with CHANGE, which keeps zero quantities in the form.
	 */
	private void removeItemFromCart(CartOrder cartORder){
		
		ArrayList<ProductCartObject> listPcts = new ArrayList<ProductCartObject>();
		for(CartOrderDetails orderDetails : cartORder.getCartOrders()){
			for(ProductCartObject prod : orderDetails.getCartItems()){
				if(prod.getAvailableShippingMethods().isEmpty()){
					prod.setCartItemQuantity(0);
					CartTableHelper.deleteProductFromCart(prod.getSimpleSku());
					MabayaProductsTableHelper.removeFromMabayaTable(prod.getSimpleSku());
				}
			listPcts.add(prod);
			}
		}
		
		setCart(listPcts, CartSetRequest.ActionTypes.CHANGE);

	}
	
	/**
	 * Looks at group-level shipping: if any group ships by pick-up and no station index is set, it
	 * shows the pick-up button instead of proceed and returns true; otherwise it shows proceed and
	 * returns false.
	 */
	private boolean pickUpStationModeOrDefaultMode(CartOrder cartOrder) {
		boolean canProceedToPayment = true;
		for(CartOrderDetails details : cartOrder.getCartOrders()){
			if(details.getShippingMethod().equals(PICK_UP_STATION_ID)){
				canProceedToPayment = mSelectedPickStation == -1 ?  false : true;
				break;
			}
		}
		if(canProceedToPayment){
			mProceedToPayment.setVisibility(View.VISIBLE);
			mPickUpStationButton.setVisibility(View.GONE);
		}else{
			mProceedToPayment.setVisibility(View.GONE);
			mPickUpStationButton.setVisibility(View.VISIBLE);
		}
		return !canProceedToPayment;
	}


	/**
	 * Enters edit mode; mCurrentCartOrder must be non-null here, either from the adapter or from
	 * an earlier snapshot.
	 */
	@Override
	public void startEditMode() {
		mEditMode = true;

		boolean hasPickUp = false;
		
		CartOrderRecyclerViewAdapter adapter = ((CartOrderRecyclerViewAdapter)mOrdersList.getAdapter());
		if(adapter!=null)
			mCurrentCartOrder  = adapter.getDataset();
		
		for(CartOrderDetails details : mCurrentCartOrder){
			if(hasPickUp)
				break;
			for(ProductCartObject product : details.getCartItems()){
				if(product.getSelectedShippingMethodId() == Integer.valueOf(PICK_UP_STATION_ID)){
					hasPickUp = true;
					break;
				}
			}
			
		}

		// Pick-up mode holds when an item selects pick-up shipping and no station is chosen.
		mIsPickUpMode = hasPickUp && mSelectedPickStation == -1;

		// With mEditMode already true, this shows save and cancel and hides the pick-up button.
		showEditControl();
	}
	
	/**
	 * Moves the product and its whole group to the first available method that is not pick-up,
	 * also storing it in the local table; for available methods [pick-up, A, B] it picks A.
	 * Nothing changes when pick-up is the only one.
	 */
	private void setNextAvailableShipping(ProductCartObject product, 
											ArrayList<ShippingMethod> listAllMethods,
											CartOrderDetails orderDetails){
		
		for(String shipMethod : product.getAvailableShippingMethods()){
			if(!shipMethod.equalsIgnoreCase(PICK_UP_STATION_ID)){
				CartTableHelper.setSelectedShippingID(product.getSimpleSku(),Integer.valueOf(shipMethod));
				product.generateShippingMethodsList(listAllMethods);
				ShippingMethod newMethod = getShippingMethod(shipMethod, listAllMethods);
				product.setSelectedShippingMethod(newMethod);
				product.setSelectedShippingMethodId(Integer.valueOf(newMethod.getId()));
				orderDetails.setShippingMethod(newMethod.getId());
				break;
			}
		}
	}
	
	/**
	 * Returns the last method whose id matches case-insensitively, or a new empty ShippingMethod
	 * when none does.
	 */
	private ShippingMethod getShippingMethod(String id, ArrayList<ShippingMethod> methods){
		ShippingMethod method = new ShippingMethod();
		for(ShippingMethod shipMethod : methods){
			if(id.equalsIgnoreCase(shipMethod.getId()))
				method = shipMethod; 
		}
		
		return method;
	}
	
	/**
	 * True when any item's selected shipping id is the pick-up id; once one is found, the
	 * remaining groups are skipped.
	 */
	private boolean pickupStationShippingActive(ArrayList<CartOrderDetails> orders){
		boolean isActive = false;
		
		for(CartOrderDetails orderDetails : orders){
			if(!isActive)
				for(ProductCartObject product : orderDetails.getCartItems()){
					if(product.getSelectedShippingMethodId() == Integer.valueOf(PICK_UP_STATION_ID)){
						isActive = true;
					break;
					}
				}
		}
		
		return isActive;
	}
}
