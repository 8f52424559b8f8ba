/*
 * The item details step of the listing wizard. It asks the server for the detail forms of the
 * listing's product type (attribute set) and shows them, followed by the brand (with suggestions
 * from the server) and the item's condition (the conditions the wizard loaded). When the screen is
 * left, the values go into the listing's ItemDetailsObject: all of them as the step's submit values
 * (the form values are kept to fill the forms again next time), the "[description]" field as its
 * description, and the other answered fields, with their labels, as the attributes shown in the
 * preview; the chosen condition becomes the listing's condition. When editing a listing, the forms
 * start from the listing's attributes. Opened again with values that fail the forms' rules, the
 * fields show their errors.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductDetailFormsRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.AutoCompleteBrandEditText;
import pt.rocket.view.createproduct.objects.ItemDetailsObject;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.FormField;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.objects.DatasetObject;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;

public class CreateProductItemDetailsFragment extends BaseFragment {

    /**
     * Form kind handed to FormFactory; it lays out every kind the same way.
     */
    private static final int ITEM_DETAILS_FORM = 0;

    private ListingItem mProductItem;
    private LinearLayout mFormsContainer;
    private ArrayList<Form> mForms;
    private AutoCompleteBrandEditText mBrandEditText;
    private RadioGroup mConditionsGroup;

    public CreateProductItemDetailsFragment() {
        super(R.string.STRING_LISTING_CREATION, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT_ITEM_DETAILS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductItem = getArguments().getParcelable("product_item_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        mFormsContainer = new LinearLayout(getActivity());
        mFormsContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(mFormsContainer);
        scrollView.addView(content);

        mBrandEditText = new AutoCompleteBrandEditText(getActivity(), null);
        mBrandEditText.setHint(R.string.STRING_BRAND);
        mBrandEditText.setText(mProductItem.getItemDetailsObject().getBrand());
        mBrandEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mBrandEditText.executeSearch(s, false);
            }
        });
        content.addView(mBrandEditText);

        mConditionsGroup = new RadioGroup(getActivity());
        for (GenericObject condition : mProductItem.getListingConditions()) {
            RadioButton button = new RadioButton(getActivity());
            button.setText(condition.getName());
            button.setTag(condition);
            mConditionsGroup.addView(button);
            button.setChecked(condition.getId().equals(mProductItem.getListingCondition().getId()));
        }
        content.addView(mConditionsGroup);

        getBaseActivity().showLoading();
        Bundle bundle = new Bundle();
        bundle.putString("attribute_set", mProductItem.getType().getId());
        RequestManager.newRequest(new CreateProductDetailFormsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        return scrollView;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        mForms = (ArrayList<Form>) request.getResponse();
        ItemDetailsObject details = mProductItem.getItemDetailsObject();
        HashMap<String, String> savedValues = toMap(details.getDynamicFormsBundle());
        for (Form form : mForms) {
            DynamicForm dynamicForm = FormFactory.getSingleton().createForm(ITEM_DETAILS_FORM, getBaseActivity(), form);
            form.dynamicForms = new ArrayList<>();
            form.dynamicForms.add(dynamicForm);
            if (savedValues != null) {
                dynamicForm.fillItemsWithValuesByName(savedValues);
                dynamicForm.setValidationErrors();
            } else if (details.getAttributesProductEdition() != null) {
                dynamicForm.fillItemsWithValues(details.getAttributesProductEdition());
            }
            mFormsContainer.addView(dynamicForm.getContainer());
        }
        getBaseActivity().hideLoading();
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        getBaseActivity().hideLoading();
        return getBaseActivity().handleErrorResponse(request.getResponseBundle());
    }

    /**
     * Leaving the screen keeps what was entered in the listing.
     */
    @Override
    public void onPause() {
        super.onPause();
        ItemDetailsObject details = mProductItem.getItemDetailsObject();
        Bundle submitValues = mForms == null ? details.getSubmitValues() : new Bundle();
        DatasetObject brand = mBrandEditText.getBrandSelected();
        String brandName = brand != null ? brand.getLabel() : "";
        // an unchanged brand keeps its id (an edited listing's brand is not among suggestions)
        if (!brandName.equals(details.getBrand())) {
            details.setBrand(brandName);
            details.setBrandID(brand != null && brand.getKey() != -1 ? String.valueOf(brand.getKey()) : null);
        }
        submitValues.putString("ProductForm[brand]", details.getBrand());
        View condition = mConditionsGroup.findViewById(mConditionsGroup.getCheckedRadioButtonId());
        if (condition != null) {
            mProductItem.setListingCondition((GenericObject) condition.getTag());
            submitValues.putString(ListingItem.CONDITION_BUNDLE_KEY, mProductItem.getListingCondition().getId());
        }
        if (mForms == null) {
            details.setSubmitValues(submitValues);
            return;
        }
        ContentValues values = new ContentValues();
        for (Form form : mForms) {
            values.putAll(form.dynamicForms.get(0).save());
        }
        Bundle selectedInfo = new Bundle();
        for (Form form : mForms) {
            for (FormField field : form.fields) {
                String value = values.getAsString(field.getName());
                if (value == null) {
                    continue;
                }
                submitValues.putString(field.getName(), value);
                if (field.getName().endsWith("[description]")) {
                    details.setDescription(value);
                } else if (!value.isEmpty()) {
                    selectedInfo.putBundle(field.getKey(), describe(field, value));
                }
            }
        }
        details.setForms(mForms);
        details.setDynamicFormsBundle(submitValues);
        details.setSubmitValues(submitValues);
        details.setDynamicFormsSelectedInfo(selectedInfo);
    }

    /**
     * The attribute as the preview lists it: the field label and the value's label.
     */
    private static Bundle describe(FormField field, String value) {
        ArrayList<String> shownValues = new ArrayList<>();
        shownValues.add(field.getDataSet() != null && field.getDataSet().containsKey(value) ? field.getDataSet().get(value) : value);
        Bundle attribute = new Bundle();
        attribute.putString("multi_label", field.getLabel());
        attribute.putStringArrayList("selected_values", shownValues);
        return attribute;
    }

    private static HashMap<String, String> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }
}
