/*
 * Shows a product's description and its attribute list, taken either from a DetailedProduct or,
 * failing that, from a ListingItem in the fragment arguments. onCreate stores both objects and
 * onCreateView picks the source: the detailed product wins when it has attributes; otherwise the
 * listing item's description, selected form values, brand and plain attributes are merged into one
 * map. Either map goes to a ProductInfoAttributesAdapter on an expandable list, which is hidden
 * when the map is empty. A hide-details text closes the screen through the activity's back
 * handling.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ProductInfoAttributesAdapter;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.ProductAttribute;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.UlTagHandler;

/**
 * Product Info fragment
 * 
 */
public class ProductInfoViewFragment extends BaseFragment {

	/**
	 * product
	 */
	private DetailedProduct completeProduct;

	/**
	 * Represents a listing item.
	 */
	private ListingItem productItem;
	
	/**
	 * click listener for this fragment
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		// Only the hide-details view is handled; clicks on any other id are ignored.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_hide_details:			 			 			  
				getBaseActivity().onBackPressed();
			    break;
			}
			
		}
	};

	
	public ProductInfoViewFragment() {
		super(Boolean.valueOf(true));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.rocket.view.fragments.BaseFragment#getFragmentType()
	 */
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.PRODUCT_INFO;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBeginRequestMillis = System.currentTimeMillis();

		// Either object may be missing; onCreateView uses whichever is usable, preferring the
		// detailed product.
		Bundle bundle = getArguments();

		if (null != bundle) {

			/*
			 * Getting the product object
			 */
			completeProduct = bundle.getParcelable("product");

			/*
			 * Getting the a listing item object
			 */
			productItem = bundle.getParcelable("product_item_key");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// Reference the correct layout

		View view = inflater.inflate(R.layout.product_info_view_layout,
				container, false);

		// Only a product with an attribute map takes this branch; a product with null attributes
		// falls through to the listing item path.
		if (null != completeProduct && null != completeProduct.getAttributes()) {
			// The map is cloned so that removing description below leaves the product's own map
			// unchanged; HashMap.clone copies the entries but shares the ProductAttribute objects.
			HashMap<String, ProductAttribute> attr = (HashMap<String, ProductAttribute>) completeProduct
					.getAttributes().clone();
			/**
			 * Getting the description of the product, as it is outside of the
			 * attrs.
			 */
			ProductAttribute description = attr.get("description");

			if (description != null) {
				((CustomTextView) view.findViewById(R.id.product_description))
						.setText(Html.fromHtml(description.getValue(), null,
								new UlTagHandler()));
			}

			/**
			 * At this point we already retrieved the description, so remove it
			 * from the attrs HashMap.
			 */
			attr.remove("description");

			/**
			 * Assign the adapter for the attributes ListView
			 */
			CustomExpandableListView lvAttributes = (CustomExpandableListView) view
					.findViewById(R.id.product_details_info_attributes_content);
			
			if (attr != null && !attr.isEmpty()) {
				String availableSizes = "";
				// Builds a comma list of sizes in stock: simples S with quantity 2, M with 0 and L
				// with 3 give "S, L". Testing isEmpty rather than the loop index keeps a first
				// size that is out of stock from causing a leading comma.
				if( completeProduct.getProductSimples() != null && !completeProduct.getProductSimples().isEmpty()) {
					for(SimpleProduct simpleProduct: completeProduct.getProductSimples()){
						if(availableSizes.isEmpty()){
							if(simpleProduct.getQuantity()>0)
								availableSizes += simpleProduct.getSizeVariation();
						}else {
							if(simpleProduct.getQuantity()>0)
								availableSizes+=", " +simpleProduct.getSizeVariation();
						}
					}
				}
				// The sizes label and text go to the adapter with the attributes; the sizes string
				// is empty when no simple is in stock.
				ProductInfoAttributesAdapter infoAdapter = new ProductInfoAttributesAdapter(
						getBaseActivity().getApplicationContext(), attr, getString(R.string.STRING_SIZES_AVAILABLE_TEXT), availableSizes);
				lvAttributes.setAdapter(infoAdapter);

				lvAttributes.setVisibility(View.VISIBLE);
			} else {
				lvAttributes.setVisibility(View.GONE);
			}
		} else if (null != productItem && null != productItem.getItemDetailsObject()) {

			// The listing item's description is rendered as HTML without the list tag handler used
			// in the other branch.
			if (null != productItem.getItemDetailsObject().getDescription()) {
				((CustomTextView) view.findViewById(R.id.product_description)).setText(Html.fromHtml(productItem
						.getItemDetailsObject().getDescription()));
			}
			/**
			 * Assign the adapter for the attributes ListView
			 */
			CustomExpandableListView lvAttributes = (CustomExpandableListView) view
					.findViewById(R.id.product_details_info_attributes_content);

			Bundle requiredAttributes = productItem.getItemDetailsObject().getDynamicFormsSelectedInfo();
			// Keys are attribute names from the item, except for the brand, which is keyed by the
			// raw brand label text.
			HashMap<String, ProductAttribute> mapedRequiredAttributes = new HashMap<String, ProductAttribute>();

			/**
			 * Add the brand as an attribute in order to show it on screen.
			 */
			if(productItem.getItemDetailsObject().getBrand() != null && !productItem.getItemDetailsObject().getBrand().isEmpty()){
				// The brand is stored under the uncapitalized label text while its displayed label
				// is capitalized; the same put repeated in the branches below uses the same key
				// and value, so it only overwrites itself.
				ProductAttribute brandAttr = new ProductAttribute();
				String mBrandLabel = getResources().getString(R.string.STRING_BRAND);
				brandAttr.setLabel(TextUtils.capitalizeString(mBrandLabel));
				brandAttr.setValue(productItem.getItemDetailsObject().getBrand());
				mapedRequiredAttributes.put(mBrandLabel, brandAttr);
			}

			if (requiredAttributes != null && !requiredAttributes.isEmpty()) {
				/**
				 * loop through all the attrs. (key, bundle) where the bundle
				 * contains (multi_label, selected_values) where multi_label is
				 * the label of the field and selected_values the actual values
				 */
				for (String key : requiredAttributes.keySet()) {
					Bundle attr = requiredAttributes.getBundle(key);
					ProductAttribute requiredAtt = new ProductAttribute();
					// A missing multi_label gives a null label.
					String label = attr.getString("multi_label");

					requiredAtt.setLabel(label);

					/**
					 * This StringBuilder will hold all the selected_values for
					 * the current attribute, one per line.
					 */
					StringBuilder sb = new StringBuilder();
					ArrayList<String> selectedValues = attr.getStringArrayList("selected_values");
					if (selectedValues != null) {
						for (int i = 0; i < selectedValues.size(); i++) {
							// Each selected value passes through formatBooleanAttributes and
							// values are joined by newlines, so "1" and "Red" become the yes text,
							// a line break, then Red.
							sb.append(formatBooleanAttributes(selectedValues.get(i)));
							if (i < selectedValues.size() - 1) {
								sb.append('\n');
							}
						}
					}
					requiredAtt.setValue(sb.toString());

					/**
					 * Add the attribute to the HashMap in order to pass it
					 * afterwards to the ListView for displaying
					 */
					if (!key.equalsIgnoreCase("description"))
						mapedRequiredAttributes.put(key, requiredAtt);
				}
				/**
				 * Check if we have some attributes despite the requiredAttrs,
				 * then put them in the HashMap as well to display them on
				 * screen
				 */
				if (productItem.getAttributes() != null) {
					
					/**
					 * Add the brand as an attribute in order to show it on
					 * screen.
					 */
					if(productItem.getItemDetailsObject().getBrand() != null && !productItem.getItemDetailsObject().getBrand().isEmpty()){
						ProductAttribute brandAttr = new ProductAttribute();
						String mBrandLabel = getResources().getString(R.string.STRING_BRAND);
						brandAttr.setLabel(TextUtils.capitalizeString(mBrandLabel));
						brandAttr.setValue(productItem.getItemDetailsObject().getBrand());
						mapedRequiredAttributes.put(mBrandLabel, brandAttr);
					}
					
					// Plain attributes never replace an entry already in the map with the same
					// key, and a description key is skipped; each label is the key with
					// underscores turned into spaces, then capitalized.
					for (Map.Entry<String, String> entry : productItem
							.getAttributes().entrySet()) {
						ProductAttribute attr = new ProductAttribute();
						String key = entry.getKey();
						String value = entry.getValue();
						attr.setLabel(TextUtils.capitalizeString(key.replace(
								"_", " ")));
						// Boolean formatting is applied here, as in the branch without form info,
						// so "1" shows as the yes text in both cases.
						attr.setValue(formatBooleanAttributes(value));

						if (!mapedRequiredAttributes.containsKey(key)
								&& !key.equalsIgnoreCase("description"))
							mapedRequiredAttributes.put(key, attr);

					}
				}
			} else if (productItem.getAttributes() != null
					&& !productItem.getAttributes().isEmpty()) {
				if(productItem.getItemDetailsObject().getBrand() != null && !productItem.getItemDetailsObject().getBrand().isEmpty()){
					ProductAttribute brandAttr = new ProductAttribute();
					String mBrandLabel = getResources().getString(R.string.STRING_BRAND);
					brandAttr.setLabel(TextUtils.capitalizeString(mBrandLabel));
					brandAttr.setValue(productItem.getItemDetailsObject().getBrand());
					mapedRequiredAttributes.put(mBrandLabel, brandAttr);
				}
				
				for (Map.Entry<String, String> entry : productItem.getAttributes().entrySet()) {
					ProductAttribute attr = new ProductAttribute();
					String key = entry.getKey();
					String value = entry.getValue();
					attr.setLabel(TextUtils.capitalizeString(key.replace("_", " ")));
					attr.setValue(formatBooleanAttributes(value));

					if (!mapedRequiredAttributes.containsKey(key)
							&& !key.equalsIgnoreCase("description"))
						mapedRequiredAttributes.put(key, attr);

				}

			}

			// With no brand, no form info and no attributes the map stays empty and the list is
			// hidden rather than shown empty.
			if (mapedRequiredAttributes != null
					&& !mapedRequiredAttributes.isEmpty()) {
				ProductInfoAttributesAdapter infoAdapter = new ProductInfoAttributesAdapter(
						getBaseActivity().getApplicationContext(), mapedRequiredAttributes);
				lvAttributes.setAdapter(infoAdapter);

				lvAttributes.setVisibility(View.VISIBLE);
			} else {
				lvAttributes.setVisibility(View.GONE);
			}

		}
		
		// The hide-details view is optional in the layout; when it is absent no listener is set.
		CustomTextView hideDetailView = (CustomTextView) view.findViewById(R.id.textview_hide_details);
		
		if (null != hideDetailView) {
			hideDetailView.setOnClickListener(mOnClickListener);
		}
		
		return view;
	}
	
    /**
     * Change boolean attributes ("1" and "0") to the yes and no texts.
     * @param value
     * @return the text to show for the value
     */
    private String formatBooleanAttributes(String value){
        // Exact matches only: "1" and "0" map to the yes and no strings, while anything else, such
        // as "10" or "true", is returned unchanged; value must be non-null.
        if(value.equals("1"))
           return getContext().getString(R.string.STRING_YES);
        else if(value.equals("0"))
           return getContext().getString(R.string.STRING_NO);
        else 
           return value;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework
	 * .requests.BaseRequest)
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		// At the moment we don't use requests for this
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#onErrorEvent(pt.rocket.framework
	 * .requests.BaseRequest)
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// Returns false for any error, since this fragment sends no requests of its own.
		return false;
	}
	

}
