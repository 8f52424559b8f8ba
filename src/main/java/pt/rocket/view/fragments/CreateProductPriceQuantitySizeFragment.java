/*
 * Shows one editable card per PriceQualityObject of a listing item, where each card holds price,
 * quantity or stock, an optional special price with a from/to date range, and a size picker. On
 * every resume, loadProductItemSizes rebuilds the cards from mProductItem. Each card's views live
 * in a SizeCardViewHolder stored as the card root's tag, and every editable field is tagged with
 * its PriceQualityObject so CustomTextWatcher writes edits straight into that model. Size choices
 * are shared across cards: picking a size takes it out of the other cards' option lists and hands
 * the previous pick back to them. Every change ends in notifyObservers, which informs the
 * registered OnDataFragmentChanged.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.createproduct.objects.PriceQualityObject;
import pt.rocket.view.objects.DatasetObject;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.datetimepicker.date.DatePickerDialog;

/**
 * Acts as the size dialog's listener, so a pick in the dialog built by initializeDialogFragment
 * comes back through onDialogItemSelected.
 */
public class CreateProductPriceQuantitySizeFragment extends BaseFragment
		implements DialogGenericFragment.GenericDialogListener {

	/**
	 * Parent of the card views; each child's tag is a SizeCardViewHolder, and after loading, child
	 * i matches entry i of mProductItem's price quality list, which removeSizeCard relies on when
	 * it deletes by index.
	 */
	private ViewGroup mContainerSizesList;

	/**
	 * Stays null until setOnDataFragmentChanged is called; notifyObservers checks for null, so
	 * changes made before that are not reported.
	 */
	private CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChanged;

	/**
	 * Refreshed from the country on each onResume; a value of 0 or less turns off both the helper
	 * text and the over-limit error on quantity fields.
	 */
	private int mMaxQuantAccepted;

	/**
	 * Read from the arguments in onCreate; its price quality list is changed in place when cards
	 * are added or removed, so the caller sees the edits.
	 */
	private ListingItem mProductItem;

	/**
	 * Set once the simples' special prices have been copied into the price quality list, so later
	 * resumes keep the user's edits.
	 */
	private boolean mSimplesSpecialPriceLoaded;

	/**
	 * Called with the card that opened the dialog as the taggable view. The old size goes back to
	 * the other cards before the new one is taken from them. If the same size is picked again, it
	 * is added to the others and then removed again, so their lists come out unchanged.
	 */
	@Override
	public void onDialogItemSelected(DialogGenericFragment.DialogType dialogtype,
			Object selected, int position) {
		Log.i("TAG", " type " + dialogtype + " item " + selected + " position "
				+ position);
		// The dialog is always built from a list of GenericObject, so the cast holds for items
		// coming from initializeDialogFragment.
		GenericObject genericObject = (GenericObject) selected;
		SizeCardViewHolder dialogTaggableView = ((DialogGenericFragment) mDialog)
				.getTaggableView();
		// On a card's first pick there is no previous size, so nothing is handed back.
		if (dialogTaggableView.mSizeSelected != null) {
			addSizeToAllSizeCardViewHoldersExceptThis(new GenericObject(
					dialogTaggableView.mSizeSelected.getId(),
					dialogTaggableView.mSizeSelected.getLabel()),
					dialogTaggableView);
		}
		// A fresh GenericObject with the same id and label is stored, so the card and its model do
		// not share the dialog's list element.
		dialogTaggableView.mSizeSelected = new GenericObject(
				genericObject.getId(), genericObject.getLabel());
		dialogTaggableView.mPriceQualityObject
				.setSize(dialogTaggableView.mSizeSelected);
		dialogTaggableView.mSizeLabel
				.setText(dialogTaggableView.mSizeSelected.getLabel());
		setSizeCardHeaderPreview(dialogTaggableView);
		removeSizeFromAllSizeCardViewHoldersExceptThis(
				dialogTaggableView.mSizeSelected, dialogTaggableView);
		notifyObservers();
	}

	/**
	 * Passing null leaves the arguments unset, and onCreate then throws IllegalStateException;
	 * callers must supply the item under "product_item_key".
	 */
	public static CreateProductPriceQuantitySizeFragment getInstance(
			Bundle bundle) {
		CreateProductPriceQuantitySizeFragment fragment = new CreateProductPriceQuantitySizeFragment();

		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	public CreateProductPriceQuantitySizeFragment() {
		super(true);
	}

	/**
	 * Should request focus on last card Edit Text Field for user interaction
	 * Priority to quantity if it has an error, price otherwise
	 */
	public void requestFocusOnEditTextField() {

		// Requires at least one card; the last card is the one most recently added through the
		// add-size button.
		int cardCount = mContainerSizesList.getChildCount();
		final SizeCardViewHolder lastItem = (SizeCardViewHolder) mContainerSizesList
				.getChildAt(cardCount - 1).getTag();
		// The error is set by CustomTextWatcher when the typed quantity is above
		// mMaxQuantAccepted, so the user is sent back to fix it first.
		if (lastItem.mQuantityEditText.getError() != null) {
			lastItem.mQuantityEditText.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getBaseActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(lastItem.mQuantityEditText,
					InputMethodManager.SHOW_IMPLICIT);
		} else {
			lastItem.mPriceEditText.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getBaseActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(lastItem.mPriceEditText,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The item is required for every later step (loading cards, stock versus quantity, dates),
		// so a missing bundle fails here at once.
		if (bundle == null) {
			throw new IllegalStateException(
					"Fragment needs a product item object");
		}
		mProductItem = bundle
				.getParcelable("product_item_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(
				R.layout.create_product_price_quantity_fragment_layout,
				container, false);
		mContainerSizesList = (ViewGroup) view
				.findViewById(R.id.container_sizes);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be read before loadProductItemSizes, because inflateNewSizeCard uses it for each
		// card's helper text.
		mMaxQuantAccepted = CustomApplication.INSTANCE.getCountry()
				.getCreateMaxProdQuant();
		// Cards are rebuilt on every resume, so values survive only through the PriceQualityObject
		// models, not through the views.
		loadProductItemSizes();
	}

	@Override
	public void onPause() {
		// Validates every entry with no view, so an invalid special price is reset to -1 in the
		// model and reported, but no text field is cleared.
		for (PriceQualityObject priceQualityObject : mProductItem
				.getPriceQualityObjectList()) {
			validatePriceQualityItemPriceLessThanSpecialPrice(
					priceQualityObject, null);
		}
		super.onPause();
	}

	private void loadProductItemSizes() {
		// Clears the old cards first, or each resume would add a second copy of every card.
		mContainerSizesList.removeAllViews();
		ArrayList<PriceQualityObject> list = mProductItem.getPriceQualityObjectList();
		for (int i = 0; i < list.size(); i++) {
			// Simples are read in step with the price quality list by index; on the first load,
			// when simple i exists and has a special price listing, its value and dates are copied
			// into entry i before its card is built.
			if (!mSimplesSpecialPriceLoaded && !mProductItem.getSimples().isEmpty()
					&& i < mProductItem.getSimples().size()
					&& null != mProductItem.getSimples().get(i)
					&& mProductItem.getSimples().get(i).getSpecialPriceListing() != null) {
				double specialPrice = mProductItem.getSimples().get(i).getSpecialPriceListing().getValue();
				list.get(i).setSpecialPrice(specialPrice);
				list.get(i).setHasSpecialPrice(true);

				// Dates arrive as "yyyy-MM-dd HH:mm:ss" parsed with Locale.US; if parsing fails,
				// only the stack trace is printed and that date stays unset in the model.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				if (mProductItem.getSimples().get(i).getSpecialPriceListing()
						.getDateFrom() != null) {
					try {
						Date fromDate = format
								.parse(mProductItem.getSimples().get(i)
										.getSpecialPriceListing().getDateFrom());
						list.get(i).setFromDate(fromDate);
						list.get(i).setFromDateMillis(fromDate.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (mProductItem.getSimples().get(i).getSpecialPriceListing()
						.getDateTo() != null) {
					try {
						Date toDate = format
								.parse(mProductItem.getSimples().get(i)
										.getSpecialPriceListing().getDateTo());
						list.get(i).setToDate(toDate);
						list.get(i).setToDateMillis(toDate.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} 
			// Loaded cards copy nothing from the card before them; each one shows only its own
			// model's values.
			addNewSizeCard(list.get(i), false, false);
		}
		mSimplesSpecialPriceLoaded = true;

	}

	/**
	 * Builds the card's views and holder but does not attach them; addNewSizeCard calls
	 * setupSizeCardView and adds the card to the container afterwards.
	 */
	private View inflateNewSizeCard(final PriceQualityObject priceQualityObject) {
		View viewContainer = ((LayoutInflater) getBaseActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.create_product_price_quantity_size_list_item, null,
				false);

		final SizeCardViewHolder sizeCardVH = new SizeCardViewHolder();
		sizeCardVH.mPriceQualityObject = priceQualityObject;
		sizeCardVH.mPriceCurrency = (TextView) viewContainer
				.findViewById(R.id.price_currency);
		sizeCardVH.mSpecialPriceCurrency = (TextView) viewContainer
				.findViewById(R.id.special_price_currency);
		sizeCardVH.mPriceHeaderContainer = (ViewGroup) viewContainer
				.findViewById(R.id.price_header_container);
		sizeCardVH.mPriceHeaderDivider = viewContainer
				.findViewById(R.id.price_header_divider);
		sizeCardVH.mPriceContentContainer = (ViewGroup) viewContainer
				.findViewById(R.id.price_content_container);
		sizeCardVH.mPriceHeaderText = (TextView) viewContainer
				.findViewById(R.id.price_header_text);
		sizeCardVH.mPriceImageArrowHeader = (ImageView) viewContainer
				.findViewById(R.id.price_header_arrow_image);
		sizeCardVH.mPriceEditText = (EditText) viewContainer
				.findViewById(R.id.price_edit_text);
		// The tag is how CustomTextWatcher finds which model to update; price, special price and
		// quantity fields all carry the same object.
		sizeCardVH.mPriceEditText.setTag(priceQualityObject);
		sizeCardVH.mPriceEditText
				.addTextChangedListener(new CustomTextWatcher(
						sizeCardVH.mPriceEditText));

		sizeCardVH.mSpecialPriceEditText = (EditText) viewContainer
				.findViewById(R.id.special_price_edit_text);
		sizeCardVH.mSpecialPriceEditText.setTag(priceQualityObject);
		sizeCardVH.mSpecialPriceEditText
				.addTextChangedListener(new CustomTextWatcher(
						sizeCardVH.mSpecialPriceEditText));
		// While a product is being created, the plain quantity field is used. For an existing
		// listing that field is hidden and mQuantityEditText points at total_stock, next to
		// reserved and available stock.
		if (mProductItem.isDuringProductCreationProcess()) {
			sizeCardVH.mQuantityEditText = (MaterialEditText) viewContainer
					.findViewById(R.id.quantity_edittext);
		} else {
			viewContainer.findViewById(R.id.quantity_edittext).setVisibility(View.GONE);
			sizeCardVH.mStockContainer = viewContainer.findViewById(R.id.stock_container);
			sizeCardVH.mStockContainer.setVisibility(View.VISIBLE);
			sizeCardVH.mQuantityEditText = (MaterialEditText) viewContainer
					.findViewById(R.id.total_stock);
			sizeCardVH.mReservedStockEditText = (TextView) viewContainer
					.findViewById(R.id.reserved_stock);
			sizeCardVH.mAvailableStockEditText = (TextView) viewContainer
					.findViewById(R.id.available_stock);
		}
		// The helper text shows the country maximum only when a positive maximum is configured.
		if (mMaxQuantAccepted > 0) {
			sizeCardVH.mQuantityEditText.setHelperText(getResources().getString(
					R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_MAX_ACCEPTED,
					mMaxQuantAccepted));
		}
		sizeCardVH.mQuantityEditText.setTag(priceQualityObject);
		// Only existing listings get the three-argument watcher, which also recomputes available
		// stock from total minus reserved as the user types.
		sizeCardVH.mQuantityEditText
				.addTextChangedListener(mProductItem.isDuringProductCreationProcess() ?
						new CustomTextWatcher(sizeCardVH.mQuantityEditText) :
						new CustomTextWatcher(sizeCardVH.mQuantityEditText,
								sizeCardVH.mAvailableStockEditText,
								sizeCardVH.mReservedStockEditText));

		sizeCardVH.mSizeContainer = (ViewGroup) viewContainer
				.findViewById(R.id.size_container);
		sizeCardVH.mSizeLabel = (TextView) viewContainer
				.findViewById(R.id.size_selected);
		// The dialog is rebuilt on every click from this card's current sizes and selection,
		// because mDialog is one shared field replaced per card. The taggable view tells
		// onDialogItemSelected which card to update.
		sizeCardVH.mSizeContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initializeDialogFragment(sizeCardVH);
				((DialogGenericFragment) mDialog).setTaggableView(sizeCardVH);
				mDialog.show(getFragmentManager(), "");
			}
		});

		sizeCardVH.mAddSizeButton = (TextView) viewContainer
				.findViewById(R.id.add_more_size_button);
		sizeCardVH.mRemoveSizeButton = (TextView) viewContainer
				.findViewById(R.id.remove_size_button);

		// Existing listings never show remove, so their cards cannot be deleted here.
		if (!mProductItem.isDuringProductCreationProcess()) {
			sizeCardVH.mRemoveSizeButton.setVisibility(View.GONE);
		}

		sizeCardVH.mFromDateText = (TextView) viewContainer
				.findViewById(R.id.from_date_value);
		sizeCardVH.mToDateText = (TextView) viewContainer
				.findViewById(R.id.to_date_value);
		sizeCardVH.mSpecialPriceContainer = (ViewGroup) viewContainer
				.findViewById(R.id.special_price_container);
		sizeCardVH.mCheckBoxSetSpecialPrice = (CheckBox) viewContainer
				.findViewById(R.id.checkbox_item);

		sizeCardVH.mClearDatesButton = (TextView) viewContainer
				.findViewById(R.id.clear_dates);

		// Stored on the root so both getSizeCardFromChildView and the container loops can get back
		// from a view to its holder.
		viewContainer.setTag(sizeCardVH);

		return viewContainer;
	}

	/**
	 * Deletes a card with a fade-out. The size selection and add button are fixed at once, while
	 * the view and its model entry are removed only when the animation ends.
	 */
	private void removeSizeCard(final View cardSizeViewToDelete) {

		wrapContainerHeight();

		// When the last of several cards is deleted, the card before it becomes last and gets its
		// add button back. Example: with 3 cards, deleting index 2 shows the add button on index
		// 1.
		int childCount = mContainerSizesList.getChildCount();
		final int indexOfSizeCardToDelete = mContainerSizesList
				.indexOfChild(cardSizeViewToDelete);
		if (childCount > 1
				&& indexOfSizeCardToDelete == (childCount - 1)) {
			((SizeCardViewHolder) mContainerSizesList
					.getChildAt(indexOfSizeCardToDelete - 1).getTag()).mAddSizeButton
					.setVisibility(View.VISIBLE);
		}
		SizeCardViewHolder viewHolderBeingDeleted = (SizeCardViewHolder) mContainerSizesList
				.getChildAt(indexOfSizeCardToDelete).getTag();
		// The deleted card's chosen size becomes available to every remaining card again; a null
		// size changes nothing.
		addSizeToAllSizeCardViewHoldersExceptThis(
				viewHolderBeingDeleted.mSizeSelected,
				viewHolderBeingDeleted);

		Animation animationFadeOut = AnimationUtils.loadAnimation(
				CustomApplication.INSTANCE, R.anim.fade_out_size_card_item);
		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The index is captured before the animation and used to remove the same position
				// from the model list; it is removed only while the index is inside the list, and
				// observers are told after the view is gone.
				mContainerSizesList.post(new Runnable() {
					@Override
					public void run() {
						getBaseActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mContainerSizesList
										.removeView(cardSizeViewToDelete);
								int listSize;
								if ((listSize = mProductItem
										.getPriceQualityObjectList().size()) > 0
										&& indexOfSizeCardToDelete < listSize) {
									mProductItem.getPriceQualityObjectList()
											.remove(indexOfSizeCardToDelete);
								}
								notifyObservers();
							}
						});
					}
				});
			}
		});
		cardSizeViewToDelete.startAnimation(animationFadeOut);
	}

	/**
	 * Sets the container height to WRAP_CONTENT so it resizes to fit its cards; it is called
	 * before each change that adds, removes or shows card content.
	 */
	private void wrapContainerHeight() {
		mContainerSizesList.getLayoutParams().height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Appends one card for the given model. Only the last card keeps the add button, and with
	 * copyLastSizeCardValues the new card starts with the previous card's values.
	 */
	private void addNewSizeCard(final PriceQualityObject priceQualityObject,
			boolean shouldAnimate, boolean copyLastSizeCardValues) {
		wrapContainerHeight();

		View sizeCardView = inflateNewSizeCard(priceQualityObject);
		SizeCardViewHolder sizeCardVH = (SizeCardViewHolder) sizeCardView
				.getTag();
		setupSizeCardView(sizeCardVH, priceQualityObject);
		mContainerSizesList.addView(sizeCardView);
		int listSize = mContainerSizesList.getChildCount();
		SizeCardViewHolder currentSizeCardVH = ((SizeCardViewHolder) mContainerSizesList
				.getChildAt(listSize - 1).getTag());

		// The card before the new one loses its add button. Its remove button is hidden when there
		// are exactly two cards or the item is an existing listing, and shown otherwise. Example:
		// adding a third card during creation makes remove visible on card index 1.
		if (listSize > 1) {
			SizeCardViewHolder sizeCardVHBeforeLastOne = (SizeCardViewHolder) mContainerSizesList
					.getChildAt(listSize - 2).getTag();
			if (listSize == 2 || !mProductItem.isDuringProductCreationProcess()) {
				sizeCardVHBeforeLastOne.mRemoveSizeButton
						.setVisibility(View.GONE);
			}
			else {
				sizeCardVHBeforeLastOne.mRemoveSizeButton
				.setVisibility(View.VISIBLE);
			}
			sizeCardVHBeforeLastOne.mAddSizeButton.setVisibility(View.GONE);
			// Setting these texts fires the new card's watchers, which write the copied price and
			// quantity into the new model.
			if (copyLastSizeCardValues) {
				// We take the values from the last size card view holder to add
				// a new one
				currentSizeCardVH.mPriceEditText
						.setText(sizeCardVHBeforeLastOne.mPriceEditText
								.getText());
				currentSizeCardVH.mQuantityEditText
						.setText(sizeCardVHBeforeLastOne.mQuantityEditText
								.getText());
				if (!mProductItem.isDuringProductCreationProcess()) {
					currentSizeCardVH.mReservedStockEditText
							.setText(sizeCardVHBeforeLastOne.mReservedStockEditText
									.getText());
					currentSizeCardVH.mAvailableStockEditText
							.setText(sizeCardVHBeforeLastOne.mAvailableStockEditText
									.getText());
				}
				currentSizeCardVH.mCheckBoxSetSpecialPrice
						.setChecked(sizeCardVHBeforeLastOne.mCheckBoxSetSpecialPrice
								.isChecked());
				currentSizeCardVH.mSpecialPriceEditText
						.setText(sizeCardVHBeforeLastOne.mSpecialPriceEditText
								.getText());
				currentSizeCardVH.mFromDateText
						.setText(sizeCardVHBeforeLastOne.mFromDateText
								.getText());
				currentSizeCardVH.mToDateText
						.setText(sizeCardVHBeforeLastOne.mToDateText.getText());
			}
			// Runs the previous card's header click listener, which toggles its content panel, so
			// an open panel collapses while the new card is shown.
			sizeCardVHBeforeLastOne.mPriceHeaderContainer.performClick();
		} else {
			// A lone card cannot be removed, so at least one card always remains.
			currentSizeCardVH.mRemoveSizeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills a card from its model and wires all of its listeners. The size list is built here
	 * before initializeDialogFragment clones it for the picker.
	 */
	private void setupSizeCardView(final SizeCardViewHolder sizeCardVH,
			final PriceQualityObject priceQualityObject) {

		// The checkbox is hidden when the country turns special prices off or during creation, but
		// its checked state still comes from the model, so the special price section can appear
		// without the checkbox.
		if (!CustomApplication.INSTANCE.getCountry().isSpecialPriceEnabled() ||
				mProductItem.isDuringProductCreationProcess()) {
			sizeCardVH.mCheckBoxSetSpecialPrice.setVisibility(View.GONE);
		}
		sizeCardVH.mCheckBoxSetSpecialPrice.setChecked(priceQualityObject
				.isHasSpecialPrice());
		if (priceQualityObject.isHasSpecialPrice()) {
			sizeCardVH.mSpecialPriceContainer.setVisibility(View.VISIBLE);
		} else {
			sizeCardVH.mSpecialPriceContainer.setVisibility(View.GONE);
		}

		// With one option or none there is nothing left for a further card to choose, so this card
		// offers no add button.
		if (priceQualityObject.getDatasetObject().size() <= 1) {
			sizeCardVH.mAddSizeButton.setVisibility(View.GONE);
		}

		// Countries with zero decimals get integer-only input; all others accept a decimal point.
		if (CustomApplication.INSTANCE.getCountry().getNumberOfDecimals() == 0) {
			sizeCardVH.mPriceEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			sizeCardVH.mSpecialPriceEditText
					.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			sizeCardVH.mPriceEditText
					.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			sizeCardVH.mSpecialPriceEditText
					.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		if (CustomApplication.INSTANCE.getCountry().getCurrencySymbol() != null) {
			sizeCardVH.mPriceCurrency.setText(CustomApplication.INSTANCE.getCountry()
					.getCurrencySymbol());
			sizeCardVH.mSpecialPriceCurrency.setText(CustomApplication.INSTANCE
					.getCountry().getCurrencySymbol());
		}
		// -1 means "no value" in the model, so the field is left empty. With zero decimals the
		// price is rounded: 12.6 shows as "13".
		if ((priceQualityObject.getPrice() != null && priceQualityObject
				.getPrice() != -1)) {
			if (CustomApplication.INSTANCE.getCountry().getNumberOfDecimals() == 0) {
				sizeCardVH.mPriceEditText.setText(String.valueOf(Math
						.round(priceQualityObject.getPrice())));
			} else {
				sizeCardVH.mPriceEditText.setText(String
						.valueOf(priceQualityObject.getPrice()));
			}
		}
		if (mProductItem.isDuringProductCreationProcess()) {
			if (priceQualityObject.getQuantity() != -1) {
				sizeCardVH.mQuantityEditText.setText(String
						.valueOf(priceQualityObject.getQuantity()));
			}
		}
		else {
			// For existing listings the quantity field shows total stock. A negative reserved
			// count shows as "0", and available stock is total minus reserved, with a negative
			// reserved count taken as 0, so 10 total and 3 reserved shows 7.
			if (priceQualityObject.getTotalStock() != -1) {
				sizeCardVH.mQuantityEditText.setText(String
						.valueOf(priceQualityObject.getTotalStock()));
			}
			if (priceQualityObject.getReservedStock() != -1) {
				sizeCardVH.mReservedStockEditText
						.setText(priceQualityObject.getReservedStock() > 0 ? String
								.valueOf(priceQualityObject.getReservedStock())
								: "0");
			}
			sizeCardVH.mAvailableStockEditText.setText(String
					.valueOf(priceQualityObject.getTotalStock()
							- Math.max(0, priceQualityObject.getReservedStock())));
		}

		if ((priceQualityObject.getSpecialPrice() != null && priceQualityObject
				.getSpecialPrice() != -1)) {
			if (CustomApplication.INSTANCE.getCountry().getNumberOfDecimals() == 0) {
				sizeCardVH.mSpecialPriceEditText.setText(String.valueOf(Math
						.round(priceQualityObject.getSpecialPrice())));
			} else {
				sizeCardVH.mSpecialPriceEditText.setText(String
						.valueOf(priceQualityObject.getSpecialPrice()));
			}
		}
		// Millis are copied into the holder so the date pickers and the to/from checks can compare
		// against them.
		if (priceQualityObject.getFromDate() != null) {
			sizeCardVH.mFromDateText.setText(priceQualityObject
					.getFromDateStr());
			sizeCardVH.mFromDateValueMillis = priceQualityObject
					.getFromDateMillis();
		}
		if (priceQualityObject.getToDate() != null) {
			sizeCardVH.mToDateText.setText(priceQualityObject.getToDateStr());
			sizeCardVH.mToDateValueMillis = priceQualityObject.getToDateMillis();
		}

		// Each dataset entry becomes a GenericObject keyed by its key as text. The model's current
		// size is matched by its name against the label, ignoring case, and is replaced by the
		// matched object so card and model share one instance.
		sizeCardVH.mSizes = new ArrayList<GenericObject>();
		ArrayList<DatasetObject> datasetObjectList = priceQualityObject
				.getDatasetObject();
		if (datasetObjectList != null) {
			for (int i = 0; i < datasetObjectList.size(); i++) {
				DatasetObject datasetObject = datasetObjectList.get(i);
				GenericObject genericObject = new GenericObject(datasetObject
						.getKey() + "", datasetObject.getLabel());
				sizeCardVH.mSizes.add(genericObject);
				if (priceQualityObject.getSize() != null
						&& priceQualityObject.getSize().getName() != null
						&& priceQualityObject
						.getSize()
						.getName()
						.equalsIgnoreCase(datasetObject.getLabel())) {
					sizeCardVH.mSizeSelected = genericObject;
					priceQualityObject.setSize(genericObject);
				}
			}
		}

		initializeDialogFragment(sizeCardVH);

		// The size row appears only when options exist. With several options, the label is filled
		// only when the model's size was matched; with exactly one option, that option's label is
		// shown.
		if (!sizeCardVH.mSizes.isEmpty()) {
			sizeCardVH.mSizeContainer.setVisibility(View.VISIBLE);
			if (sizeCardVH.mSizes.size() > 1) {
				if (priceQualityObject.getSize() != null
						&& sizeCardVH.mSizeSelected != null)
					sizeCardVH.mSizeLabel.setText(priceQualityObject.getSize()
							.getLabel());
			} else if (sizeCardVH.mSizes.size() == 1
					&& sizeCardVH.mSizes.get(0) != null) {
				sizeCardVH.mSizeLabel.setText(sizeCardVH.mSizes.get(0)
						.getLabel());
			}
		} else {
			sizeCardVH.mSizeContainer.setVisibility(View.GONE);
		}
		// Opens a date picker starting at the stored from date, or at today when none is set (-1).
		sizeCardVH.mFromDateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Calendar fromDateGC = Calendar.getInstance();
				if (sizeCardVH.mFromDateValueMillis != -1) {
					fromDateGC
							.setTimeInMillis(sizeCardVH.mFromDateValueMillis);
				}
				final DatePickerDialog dialog = DatePickerDialog.newInstance(
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePickerDialog dialog,
									int year, int month, int day) {
								// The picked day is at midnight and is compared with one day
								// before now, so today is allowed. Example: at 10:00 on day D the
								// bound is D-1 10:00; D 00:00 is after it and is accepted, while
								// D-1 00:00 is rejected.
								Calendar calendarSelected = new GregorianCalendar(
										year, month, day);
								Calendar today = Calendar.getInstance();
								today.add(Calendar.DAY_OF_YEAR, -1);
								if (calendarSelected.after(today)) {
									// The limit is now plus the listing duration label read as
									// whole days, plus one day. Example: label "30" gives 31 ×
									// 86,400,000 = 2,678,400,000 ms ahead, and the picked day must
									// fall before that.
									if (mProductItem.getCreateListingDuration() != null
											&& mProductItem
													.getCreateListingDuration()
													.getLabel() != null) {
										// listing duration in days, plus one
										long maxDateOffsetMillis = (Integer.parseInt(mProductItem
												.getCreateListingDuration()
												.getLabel().toString()) + 1)
												* 24L * 60 * 60 * 1000;
										GregorianCalendar calendarToCompare = new GregorianCalendar();
										calendarToCompare
												.setTimeInMillis(Calendar
														.getInstance()
														.getTimeInMillis()
														+ maxDateOffsetMillis);
										if (calendarSelected
												.before(calendarToCompare)) {
											// A new from date may not be later than an existing to
											// date; if it is, a message is shown and the date is
											// left unchanged.
											if (sizeCardVH.mToDateValueMillis != -1) {
												// if we have a date "to date"
												// we have to check if the date
												// from is after the date to
												GregorianCalendar dateToCalendar = new GregorianCalendar();
												dateToCalendar
														.setTimeInMillis(sizeCardVH.mToDateValueMillis);
												if (dateToCalendar
														.before(calendarSelected)) {
													getBaseActivity()
															.displayInformationMessage(
																	getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_TO_DATE_AFTER_NEW_DATE),
																	true);
													return;
												}
											}
											setDatePickerTextAndPriceQualityObjectDateFrom(
													sizeCardVH,
													priceQualityObject,
													calendarSelected);
										} else {
											getBaseActivity()
													.displayInformationMessage(
															getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIAL_DATE_AFTER_LISTING_DURATION),
															true);
											return;
										}
									} else {
										// Without a listing duration, only the order against an
										// existing to date is checked before the date is stored.
										if (sizeCardVH.mToDateValueMillis != -1) {
											GregorianCalendar dateToCalendar = new GregorianCalendar();
											dateToCalendar
													.setTimeInMillis(sizeCardVH.mToDateValueMillis);
											if (dateToCalendar
													.before(calendarSelected)) {
												getBaseActivity()
														.displayInformationMessage(
																getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_TO_DATE_AFTER_NEW_DATE),
																true);
												return;
											}
											setDatePickerTextAndPriceQualityObjectDateFrom(
													sizeCardVH,
													priceQualityObject,
													calendarSelected);
										} else {
											setDatePickerTextAndPriceQualityObjectDateFrom(
													sizeCardVH,
													priceQualityObject,
													calendarSelected);
										}
									}
								} else {
									getBaseActivity()
											.displayInformationMessage(
													getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_DATE_FROM_BEFORE_LS),
													true);
								}
							}
						}, fromDateGC.get(Calendar.YEAR), fromDateGC
								.get(Calendar.MONTH), fromDateGC
								.get(Calendar.DAY_OF_MONTH)
				);
				// The dialog is shown only while the fragment's UI is active, so a click arriving
				// after the fragment has stopped does nothing.
				if (isFragmentUIActive())
					dialog.show(getBaseActivity().getSupportFragmentManager(),
							null);
			}
		});

		sizeCardVH.mToDateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a picker starting at the stored to date or today. A to date can only be
				// chosen after a from date is set.
				final Calendar toDateGC = Calendar.getInstance();
				if (sizeCardVH.mToDateValueMillis != -1) {
					toDateGC.setTimeInMillis(sizeCardVH.mToDateValueMillis);
				}
				final DatePickerDialog dialog = DatePickerDialog.newInstance(
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePickerDialog dialog,
									int year, int month, int day) {
								if (sizeCardVH.mFromDateValueMillis != -1) {
									GregorianCalendar fromDateToCompare = new GregorianCalendar();
									fromDateToCompare
											.setTimeInMillis(sizeCardVH.mFromDateValueMillis);
									Calendar fromDateCalendar = new GregorianCalendar();
									fromDateCalendar
											.setTimeInMillis(sizeCardVH.mFromDateValueMillis);
									// this one is to check until the day before,
									// the from date will have XXX:00:00.000
									// Millis, so if
									// we compare using this one we can sure if
									// it's equal to the "from" date
									fromDateCalendar.add(Calendar.DAY_OF_YEAR,
											-1);
									// The same one-day-before-now bound as the from picker
									// applies. The from date is moved one day back so that picking
									// the from day itself passes: from D 00:00 becomes D-1 00:00,
									// and D 00:00 is after it.
									Calendar calendarSelected = new GregorianCalendar(
											year, month, day);
									Calendar today = Calendar.getInstance();
									today.add(Calendar.DAY_OF_YEAR, -1);
									if (calendarSelected.after(today)) {
										if (calendarSelected
												.after(fromDateCalendar)) {
											// Here the duration limit comes from the duration's
											// name rather than its label, parsed as days plus one,
											// just as in the from picker.
											if (mProductItem != null
													&& mProductItem
															.getCreateListingDuration() != null
													&& mProductItem
															.getCreateListingDuration()
															.getName() != null) {
												// listing duration in days, plus one
												long maxDateOffsetMillis = (Integer
														.parseInt(mProductItem
																.getCreateListingDuration()
																.getName()) + 1)
														* 24L * 60 * 60 * 1000;
												GregorianCalendar calendarToCompare = new GregorianCalendar();
												calendarToCompare
														.setTimeInMillis(Calendar
																.getInstance()
																.getTimeInMillis()
																+ maxDateOffsetMillis);
												if (calendarSelected
														.before(calendarToCompare)) {
													setDatePickerTextAndPriceQualityObjectDateTo(
															sizeCardVH,
															priceQualityObject,
															calendarSelected);
												} else {
													getBaseActivity()
															.displayInformationMessage(
																	getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIAL_DATE_AFTER_LISTING_DURATION),
																	true);
													return;
												}
											} else {
												setDatePickerTextAndPriceQualityObjectDateTo(
														sizeCardVH,
														priceQualityObject,
														calendarSelected);
											}
										} else {
											getBaseActivity()
													.displayInformationMessage(
															getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_TO_DATE_AFTER_NEW_DATE),
															true);
											return;
										}
									} else {
										getBaseActivity()
												.displayInformationMessage(
														getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_TO_DATE_AFTER_NEW_DATE),
														true);
										return;
									}
								} else {
									getBaseActivity()
											.displayInformationMessage(
													getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIFY_DATE_TO_BEFORE_LS),
													true);
								}

							}
						}, toDateGC.get(Calendar.YEAR), toDateGC
								.get(Calendar.MONTH), toDateGC
								.get(Calendar.DAY_OF_MONTH)
				);
				if (isFragmentUIActive())
					dialog.show(getBaseActivity().getSupportFragmentManager(),
							null);
			}

		});
		// Toggling only flips the model flag and shows or hides the section; any special price and
		// dates already entered stay in the model.
		sizeCardVH.mCheckBoxSetSpecialPrice
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						priceQualityObject.setHasSpecialPrice(isChecked);
						wrapContainerHeight();
						if (isChecked) {
							sizeCardVH.mSpecialPriceContainer
									.setVisibility(View.VISIBLE);
						} else {
							sizeCardVH.mSpecialPriceContainer
									.setVisibility(View.GONE);
						}
						notifyObservers();
					}
				});
		// Copies this card's model, drops this card's chosen size from the copy's options, and
		// adds the copy to the model list before its card, so list order keeps matching card
		// order.
		sizeCardVH.mAddSizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PriceQualityObject priceQualityObjectCopy = new PriceQualityObject(
						priceQualityObject);
				if (sizeCardVH.mSizeSelected != null)
					for (int i = 0; i < priceQualityObjectCopy
							.getDatasetObject().size(); i++) {
						if (priceQualityObjectCopy.getDatasetObject().get(i)
								.getLabel()
								.equals(sizeCardVH.mSizeSelected.getLabel()))
							priceQualityObjectCopy.getDatasetObject().remove(i);
					}
				mProductItem.getPriceQualityObjectList().add(
						priceQualityObjectCopy);
				addNewSizeCard(priceQualityObjectCopy, true, true);
			}
		});
		sizeCardVH.mRemoveSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card root is three parents above the remove button in the card layout;
				// removeSizeCard needs that root to find the card's index.
				LinearLayout itemContainer = (LinearLayout) v.getParent()
						.getParent().getParent();
				removeSizeCard(itemContainer);
			}
		});
		// When the special price field loses focus, an invalid value is reported, the field is
		// cleared and the model value is reset to -1.
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// lost focus
					validatePriceQualityItemPriceLessThanSpecialPrice(
							priceQualityObject, v);
				}
			}
		};
		sizeCardVH.mSpecialPriceEditText.setOnFocusChangeListener(onFocusChangeListener);

		sizeCardVH.mClearDatesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing sets both dates to empty text and -1 millis in the holder and in the
				// model, which lets the to picker demand a from date again.
				setDatePickerTextAndPriceQualityObjectDateTo(sizeCardVH, priceQualityObject, "", -1L);
				setDatePickerTextAndPriceQualityObjectDateFrom(sizeCardVH, priceQualityObject, "", -1L);
			}
		});
		// The collapsed header preview is shown only when the card has size options.
		if (sizeCardVH.mSizes!= null && sizeCardVH.mSizes.size() > 0) {
			sizeCardVH.mPriceHeaderContainer.setVisibility(View.VISIBLE);
			setSizeCardHeaderPreview(sizeCardVH);
		}
		// The header toggles the content panel. The arrow rotates to 180 when the panel opens and
		// back to 360 when it closes, and the divider shows only while the panel is collapsed.
		sizeCardVH.mPriceHeaderContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeCardVH.mPriceHeaderContainer.setVisibility(View.VISIBLE);
				if (sizeCardVH.mPriceContentContainer.getVisibility() == View.VISIBLE) {
					// it's showing so lets collapse
					sizeCardVH.mPriceHeaderDivider.setVisibility(View.VISIBLE);
					sizeCardVH.mPriceContentContainer.setVisibility(View.GONE);
					ObjectAnimator.ofFloat(
							sizeCardVH.mPriceImageArrowHeader, "rotation",
							360).setDuration(500).start();
				} else {
					// it's collapsed so lets show it
					sizeCardVH.mPriceHeaderDivider.setVisibility(View.GONE);
					ObjectAnimator.ofFloat(
							sizeCardVH.mPriceImageArrowHeader,
							"rotation", 180).setDuration(500).start();
					sizeCardVH.mPriceContentContainer.setVisibility(View.VISIBLE);
				}
			} 
		});
	}

	/**
	 * Joins the shown parts with ", ": the price unless null or -1, the units label and quantity
	 * only when above 0, and the size label whenever size is non-null. An empty size string still
	 * adds the size label.
	 */
	private String getFullDescriptionForPreviewHeader(Double price, int quantity, String size) {
		StringBuilder stringBuilder = new StringBuilder();
		if (price != null && price != -1) {
			stringBuilder.append(CurrencyFormatter.formatCurrency(price));
		}
		if (quantity > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(CustomApplication.INSTANCE.getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_UNITS));
			stringBuilder.append(" ");
			stringBuilder.append(quantity);
		}
		if (size != null) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(CustomApplication.INSTANCE.getString(R.string.STRING_PRODUCT_DETAILS_SIZE_LABEL));
			stringBuilder.append(" ");
			stringBuilder.append(size);
		}
		return stringBuilder.toString();
	}

	/**
	 * Add size to all other createSizeCardView,
	 * not including the one which the remove occurred
	 * 
	 * @param genericObject
	 */
	private void addSizeToAllSizeCardViewHoldersExceptThis(
			GenericObject genericObject, SizeCardViewHolder excludedSizeCardVHFromAction) {

		if (genericObject != null) {
			for (int i = 0; i < mContainerSizesList
					.getChildCount(); i++) {
				SizeCardViewHolder sizeCardVH = (SizeCardViewHolder) mContainerSizesList
						.getChildAt(i).getTag();
				if (excludedSizeCardVHFromAction != sizeCardVH) {
					sizeCardVH.mSizes.add(0, genericObject);
					sizeCardVH.mPriceQualityObject
							.getDatasetObject()
							.add(0,
									new DatasetObject(
											Integer.valueOf(genericObject
													.getKey()),
											genericObject.getLabel()));	
				}
			}
		}
	}

	/**
	 * Removes a size from all the createSizeCardView,
	 * which choose this one,
	 * excluding the one which add occurred
	 * 
	 * @param genericObject
	 */
	private void removeSizeFromAllSizeCardViewHoldersExceptThis(
			GenericObject genericObject, SizeCardViewHolder excludedSizeCardVHFromAction) {
		// Removes the first entry with a matching id from each card's sizes and removes the same
		// index from its dataset list, which relies on the two lists staying in the same order.
		// genericObject must be non-null.
		for (int i = 0; i < mContainerSizesList
				.getChildCount(); i++) {
			SizeCardViewHolder sizeCardVH = (SizeCardViewHolder)
					mContainerSizesList.getChildAt(i).getTag();
			if (excludedSizeCardVHFromAction != sizeCardVH) {
				for (int j = 0; j < sizeCardVH.mSizes.size(); j++) {
					if (sizeCardVH.mSizes.get(j).getId()
							.equals(genericObject.getId())) {
						sizeCardVH.mSizes.remove(j);
						sizeCardVH.mPriceQualityObject.getDatasetObject()
								.remove(j);
						break;
					}
				}
			}
		}
	}

	/**
	 * Per-card view and state bundle, stored as the card root's tag. The millis fields use -1 for
	 * "no date", and mSizes holds the options this card's dialog still offers.
	 */
	public static class SizeCardViewHolder {
		TextView mFromDateText;
		TextView mToDateText;
		TextView mAvailableStockEditText;
		ArrayList<GenericObject> mSizes;
		TextView mPriceCurrency;
		TextView mSpecialPriceCurrency;
		Long mFromDateValueMillis = -1L;
		Long mToDateValueMillis = -1L;
		EditText mPriceEditText;
		EditText mSpecialPriceEditText;
		MaterialEditText mQuantityEditText;
		TextView mReservedStockEditText;
		ViewGroup mSizeContainer;
		TextView mSizeLabel;
		GenericObject mSizeSelected;
		PriceQualityObject mPriceQualityObject;
		TextView mAddSizeButton;
		TextView mRemoveSizeButton;
		TextView mClearDatesButton;
		ViewGroup mSpecialPriceContainer;
		CheckBox mCheckBoxSetSpecialPrice;
		ViewGroup mPriceContentContainer;
		ViewGroup mPriceHeaderContainer;
		View mPriceHeaderDivider;
		TextView mPriceHeaderText;
		ImageView mPriceImageArrowHeader;
		View mStockContainer;

	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {

	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		return true;
	}

	/**
	 * Get size card view holder from its child view
	 * 
	 * @param childView
	 */
	private SizeCardViewHolder getSizeCardFromChildView(View childView) {
		View parent = childView;
		while ((parent) == null || (parent.getTag() == null) ||
				(!(parent.getTag() instanceof SizeCardViewHolder))) {
			parent = (View) parent.getParent();
		}
		return (SizeCardViewHolder) parent.getTag();
	}

	/**
	 * Builds the preview from the text fields rather than the model; empty fields count as 0 price
	 * and 0 quantity, and a card with no selection passes an empty size label.
	 */
	private void setSizeCardHeaderPreview(SizeCardViewHolder sizeCardViewHolder) {
		Double price = 0d;
		if (!sizeCardViewHolder.mPriceEditText.getText().toString().isEmpty()) {
			price = Double.parseDouble(sizeCardViewHolder.mPriceEditText.getText().toString());
		}
		int quantity = 0;
		if (!sizeCardViewHolder.mQuantityEditText.getText().toString().isEmpty()) {
			quantity = Integer.parseInt(sizeCardViewHolder.mQuantityEditText.getText().toString());
		}
		String sizeLabel = "";
		if (sizeCardViewHolder.mSizeSelected != null) {
			sizeLabel = sizeCardViewHolder.mSizeSelected.getLabel();
		}
		sizeCardViewHolder.mPriceHeaderText.setText(
				getFullDescriptionForPreviewHeader(
						price, quantity, sizeLabel));
	}

	/**
	 * One watcher per field. It decides by the field's view id which model value to update, and it
	 * refreshes the header preview for price and quantity changes.
	 */
	private class CustomTextWatcher implements TextWatcher {

		EditText mEditText;
		TextView mAvailableStockEditText;
		TextView mReservedStockEditText;

		CustomTextWatcher(EditText editText) {
			mEditText = editText;
		}

		CustomTextWatcher(EditText editText, TextView availableStockEditText,
				TextView reservedStockEditText) {
			mEditText = editText;
			mAvailableStockEditText = availableStockEditText;
			mReservedStockEditText = reservedStockEditText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String inputText = mEditText.getText().toString();
			PriceQualityObject priceQualityObject = (PriceQualityObject) mEditText
					.getTag();
			if (mEditText.getId() == R.id.price_edit_text) {
				priceQualityObject.setPrice(validateDoubleFromEditText(inputText, mEditText));
				SizeCardViewHolder sizeCardViewHolder = getSizeCardFromChildView(mEditText);
				setSizeCardHeaderPreview(sizeCardViewHolder);
			} else if (mEditText.getId() == R.id.special_price_edit_text) {
				priceQualityObject.setSpecialPrice(validateDoubleFromEditText(inputText, mEditText));
			} else if (mEditText.getId() == R.id.quantity_edittext ||
					mEditText.getId() == R.id.total_stock) {
				// Empty or non-numeric input is stored as -1, the model's "no value" mark.
				Integer quantityInput;
				try {
					quantityInput = Integer.valueOf(inputText);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					quantityInput = -1;
				}

				// Only sets the error when the input is over the maximum; this method never clears
				// it.
				if (mMaxQuantAccepted > 0 && quantityInput > mMaxQuantAccepted) {
					mEditText.setError(getResources().getString(
							R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_MAX_ACCEPTED,
							mMaxQuantAccepted));
				}
				// The same setter is used for both the creation quantity and the total stock
				// field.
				priceQualityObject.setQuantity(quantityInput);
				// Available stock is the typed total minus the reserved text, with empty input
				// counting as 0. Example: 10 typed and 4 reserved shows 6.
				if (mAvailableStockEditText != null && mReservedStockEditText != null
						&& !mReservedStockEditText.getText().toString().isEmpty()) {
					int availableStock = inputText.isEmpty() ? 0 : Integer.parseInt(inputText);
					availableStock -= Integer.parseInt(mReservedStockEditText.getText().toString());
					mAvailableStockEditText.setText(String.valueOf(availableStock));
				}

				SizeCardViewHolder sizeCardViewHolder = getSizeCardFromChildView(mEditText);
				setSizeCardHeaderPreview(sizeCardViewHolder);
			}
			notifyObservers();
		}
	}

	/**
	 * Stores a picked date in both the card and the model; the to and from setters are mirror
	 * images of each other.
	 */
	private static void setDatePickerTextAndPriceQualityObjectDateTo(
			SizeCardViewHolder sizeCardViewHolder,
			PriceQualityObject priceQualityObject, Calendar calendarSelected) {
		sizeCardViewHolder.mToDateText.setText(TextUtils
				.formatDate(calendarSelected.getTime()));
		sizeCardViewHolder.mToDateValueMillis = calendarSelected
				.getTimeInMillis();
		priceQualityObject.setToDate(calendarSelected.getTime());
		priceQualityObject.setToDateMillis(calendarSelected.getTimeInMillis());
	}

	/**
	 * Used by the clear button to reset the to date text, holder millis and model millis to the
	 * given values and set the model date to null.
	 */
	private static void setDatePickerTextAndPriceQualityObjectDateTo(
			SizeCardViewHolder sizeCardViewHolder,
			PriceQualityObject priceQualityObject, String textClean, long valueClean) {
		sizeCardViewHolder.mToDateText.setText(textClean);
		sizeCardViewHolder.mToDateValueMillis = valueClean;
		priceQualityObject.setToDate(null);
		priceQualityObject.setToDateMillis(valueClean);
	}

	private static void setDatePickerTextAndPriceQualityObjectDateFrom(
			SizeCardViewHolder sizeCardViewHolder,
			PriceQualityObject priceQualityObject, Calendar calendarSelected) {
		sizeCardViewHolder.mFromDateText.setText(TextUtils
				.formatDate(calendarSelected.getTime()));
		sizeCardViewHolder.mFromDateValueMillis = calendarSelected
				.getTimeInMillis();
		priceQualityObject.setFromDate(calendarSelected.getTime());
		priceQualityObject.setFromDateMillis(calendarSelected
				.getTimeInMillis());
	}

	/**
	 * Resets the from date in the same way as the to-date clearing overload.
	 */
	private static void setDatePickerTextAndPriceQualityObjectDateFrom(
			SizeCardViewHolder sizeCardViewHolder,
			PriceQualityObject priceQualityObject, String textClean, long valueClean) {
		sizeCardViewHolder.mFromDateText.setText(textClean);
		sizeCardViewHolder.mFromDateValueMillis = valueClean;
		priceQualityObject.setFromDate(null);
		priceQualityObject.setFromDateMillis(valueClean);
	}

	/**
	 * A special price at or above the price is rejected, so a price of 50 with a special price of
	 * 50 fails. The check runs only when both values are set, that is, not null and not -1.
	 */
	private void validatePriceQualityItemPriceLessThanSpecialPrice(
			PriceQualityObject priceQualityObject, View v) {
		if (priceQualityObject.getPrice() != null
				&& priceQualityObject.getSpecialPrice() != null
				&& priceQualityObject.getPrice() != -1
				&& priceQualityObject.getSpecialPrice() != -1) {
			try {
				double price = priceQualityObject.getPrice();
				double specialPrice = priceQualityObject.getSpecialPrice();
				if (specialPrice >= price) {
					getBaseActivity()
							.displayInformationMessage(
									getString(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIAL_PRICE_HIGHER_THAN_PRICE),
									true);
					// The view is null when called from onPause, so only the model is reset in
					// that case.
					if (v != null) {
						((EditText) v).getText().clear();
					}
					priceQualityObject.setSpecialPrice(-1d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Returns -1 for empty text. On a parse failure it shows a message, cuts the last character,
	 * so "12.5." becomes "12.5", and returns the value of the corrected text; that setText fires
	 * the watcher again.
	 */
	private Double validateDoubleFromEditText(String text, EditText edit) {
		Double value = -1d;
		if (!android.text.TextUtils.isEmpty(text)) {
			try {
				value = Double.valueOf(text);
			} catch (NumberFormatException e) {
				getBaseActivity()
						.displayInformationMessage(
								getString(R.string.STRING_SAVE_ADDRESS_ERROR),
								true);
				edit.setText(text.substring(0, text.length() - 1));
				value = validateDoubleFromEditText(edit.getText().toString(), edit);
			}
		}
		return value;
	}

	/**
	 * The single place that reports changes; the card loading, text watchers, size picks and
	 * removals all funnel through it.
	 */
	private void notifyObservers() {
		if (mOnDataFragmentChanged != null) {
			mOnDataFragmentChanged.onDataChanged();
		}
	}

	public void setOnDataFragmentChanged(CreateProductFragment.OnDataFragmentChanged onDataFragmentChanged) {
		this.mOnDataFragmentChanged = onDataFragmentChanged;
	}

	/**
	 * Replaces the shared mDialog with a picker over a shallow copy of this card's sizes,
	 * preselecting its current choice, so later edits to mSizes do not change an already built
	 * dialog's list.
	 */
	private void initializeDialogFragment(SizeCardViewHolder sizeCardViewHolder) {
		@SuppressWarnings("unchecked")
		ArrayList<GenericObject> clonedSizes = (ArrayList<GenericObject>) sizeCardViewHolder.mSizes.clone();
		this.mDialog = DialogGenericFragment.newInstance(
				getResources().getString(R.string.STRING_CHOOSE_SIZE),
				null, 
				null 
				, R.layout.dialog_searchable_list_layout,
				clonedSizes, 
				this,
				1, 
				DialogGenericFragment.DialogType.DIALOG_SEARCHABLE_LIST, 
				sizeCardViewHolder.mSizeSelected, 
				null);

	}

}
