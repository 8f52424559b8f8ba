/*
 * Holds search suggestions from a JSON response in three groups, categories, popular terms and
 * products, and flattens them into one display list. getSuggestions builds that list once: for
 * each non-empty group it adds a header entry, then each member after giving it a highlighted
 * title through setTitle. Every Suggestions subtype builds a Spannable title in which the first
 * case-insensitive match of the query is colored, and reports its own type and URL. The flattened
 * list is transient and cached, so it is built on the first call and reused afterwards.
 */
package pt.rocket.view.objects;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import pt.rocket.view.R;

public class SearchSuggestion implements Parcelable {

    public enum SuggestionType {HEADER, RECENT, CATEGORIES, POPULAR, PRODUCTS, EMAIL};

    @SerializedName("suggestions_categories")
    private ArrayList<CategorySuggestions> mCategories;

    @SerializedName("suggestions_popular")
    private ArrayList<PopularSuggestions> mPopular;

    @SerializedName("suggestions_products")
    private ArrayList<ProductSuggestions> mProducts;

    @SerializedName("query")
    private final String mQuery;

    @SerializedName("categorySeparator")
    private final String mCategorySeparator;

    /**
     * Filled by the first getSuggestions call and starts null; being transient, Gson leaves it
     * out, and writeToParcel never writes it.
     */
    private transient ArrayList<Suggestions> mConsolidadtedSuggestions;

    /**
     * Reads the three lists, the query and the separator in the same order writeToParcel writes
     * them.
     */
    private SearchSuggestion(Parcel in) {
        mCategories = new ArrayList<>();
        in.readList(mCategories, CategorySuggestions.class.getClassLoader());
        mPopular = new ArrayList<>();
        in.readList(mPopular, PopularSuggestions.class.getClassLoader());
        mProducts = new ArrayList<>();
        in.readList(mProducts, ProductSuggestions.class.getClassLoader());

        mQuery = in.readString();
        mCategorySeparator = in.readString();
    }

    /**
     * The context is used only for header labels on the first call; later calls return the cached
     * list unchanged, even for a different context. The order is categories, popular, products,
     * each group preceded by its header, so two categories and one product give five entries:
     * header, category, category, header, product.
     */
    public ArrayList<Suggestions> getSuggestions(Context context){

        if (mConsolidadtedSuggestions == null) {
            mConsolidadtedSuggestions = new ArrayList<>();
            if (mCategories != null && !mCategories.isEmpty()) {
                // Headers reuse PopularSuggestions with the type switched to HEADER; setName
                // passes mQuery on, so the query is colored wherever it appears inside the label
                // text.
                Suggestions header = new PopularSuggestions();
                header.setName(context.getString(R.string.STRING_SEARCH_SUGGESTION_CATEGORIES), mQuery);
                header.setType(SuggestionType.HEADER);
                mConsolidadtedSuggestions.add(header);
                // Categories get mCategorySeparator, so their titles read query, separator, then
                // category name.
                addAllSuggestions(mCategories, mCategorySeparator);
            }

            if (mPopular != null && !mPopular.isEmpty()) {
                Suggestions header = new PopularSuggestions();
                header.setName(context.getString(R.string.STRING_SEARCH_SUGGESTION_SUGGESTIONS), mQuery);
                header.setType(SuggestionType.HEADER);
                mConsolidadtedSuggestions.add(header);
                // The empty separator keeps the highlight index, which is found in the name alone,
                // aligned with the title text.
                addAllSuggestions(mPopular, "");
            }

            if (mProducts != null && !mProducts.isEmpty()) {
                Suggestions header = new PopularSuggestions();
                header.setName(context.getString(R.string.STRING_SEARCH_SUGGESTION_PRODUCTS), mQuery);
                header.setType(SuggestionType.HEADER);
                mConsolidadtedSuggestions.add(header);
                addAllSuggestions(mProducts, "");
            }
        }

        return mConsolidadtedSuggestions;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mCategories);
        dest.writeList(mPopular);
        dest.writeList(mProducts);

        dest.writeString(mQuery);
        dest.writeString(mCategorySeparator);
    }

    public static final Creator<SearchSuggestion> CREATOR = new Creator<SearchSuggestion>() {
        @Override
        public final SearchSuggestion createFromParcel(Parcel in) {
            return new SearchSuggestion(in);
        }

        @Override
        public final SearchSuggestion[] newArray(int size) {
            return new SearchSuggestion[size];
        }
    };

    /**
     * Rewrites each suggestion's title in place and appends that same object to the cached list.
     */
    private void addAllSuggestions(ArrayList<? extends Suggestions> suggestions, String categorySeparator){
        for (Suggestions suggestion:suggestions) {
            suggestion.setTitle(mQuery, categorySeparator);
            mConsolidadtedSuggestions.add(suggestion);
        }
    }

    public abstract static class Suggestions implements Serializable {


        transient Spannable mTitle;
        String mQuery;

        protected abstract String getName();
        public abstract void setName(String name, String query);

        public abstract SuggestionType getType();
        public abstract void setType(SuggestionType type);
        public abstract String getUrl();

        // Each subclass keeps its type in a transient field, so it is carried here.
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(getType());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            setType((SuggestionType) in.readObject());
        }

        /**
         * The title is the separator followed by the name, but the match is searched in the name
         * only, so span offsets line up with the title only when the separator is empty. Example:
         * query "red", name "Red Dress", separator "" gives title "Red Dress" with the color span
         * over characters 0 to 3.
         */
        public void setTitle(String query, String categorySeparator) {
            mQuery = query;
            mTitle = new SpannableString(categorySeparator + getName());
            Log.i("QUERY"," query => "+query);
            if(query != null && getName() != null) {
                int start = getName().toLowerCase().indexOf(query.toLowerCase());
                if (start != -1) {
                    mTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#DD000000") ), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        public Spannable getTitle() {
            // Falls back to the plain name when no title has been built yet.
            if(mTitle == null) mTitle = new SpannableString(getName());
            return mTitle;
        }

        public String getQuery() {
            return mQuery;
        }

    }

    public static class CategorySuggestions extends Suggestions{

        @SerializedName("name")
        private String mName;
        @SerializedName("search_url")
        private String mSearchUrl;
        private transient SuggestionType mType = SuggestionType.CATEGORIES;

        @Override
        protected String getName() {
            return mName;
        }

        @Override
        public void setName(String name, String query) {
            mName = name;
            setTitle(query, "");
        }

        @Override
        public SuggestionType getType() {
            return mType;
        }

        @Override
        public void setType(SuggestionType type) {
            mType = type;
        }

        /**
         * Ensures a trailing slash: "c/shoes" becomes "c/shoes/", while "c/shoes/" is returned
         * unchanged.
         */
        @Override
        public String getUrl() {
            if(mSearchUrl.endsWith("/")) return mSearchUrl;
            return mSearchUrl+"/";
        }

        public String getCategory(){
            return mName;
        }

        /**
         * Prefixes the query to the title, so the search over the whole lowercased title finds it
         * at index 0; query "shoe", separator " in " and name "Men" give "shoe in Men" with
         * characters 0 to 4 colored.
         */
        @Override
        public void setTitle(String query, String categorySeparator) {
            mQuery = query;
            mTitle = new SpannableString(query + categorySeparator + getName());
            int start = mTitle.toString().toLowerCase().indexOf(query.toLowerCase());
            if(start != -1) {
                mTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#DD000000") ), start, start+query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

    }

    public static class PopularSuggestions extends Suggestions{

        @SerializedName("name")
        public String mName;

        private transient SuggestionType mType = SuggestionType.POPULAR;

        public SuggestionType getType() {
            return mType;
        }

        public void setType(SuggestionType type) {
            mType = type;
        }

        @Override
        protected String getName() {
            return mName;
        }

        @Override
        public void setName(String name, String query) {
            mName = name;
            setTitle(query, "");
        }

        /**
         * Popular entries, and the headers built from this class, carry no URL.
         */
        @Override
        public String getUrl() {
            return null;
        }

    }

    public static class ProductSuggestions extends Suggestions{

        @SerializedName("product_name")
        private String mProductName;

        @SerializedName("image_url")
        private String mImageUrl;

        @SerializedName("product_price")
        private String mProductPrice;

        @SerializedName("product_url")
        private String mProductUrl;

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getProductPrice() {
            return mProductPrice;
        }

        /**
         * Defaults to PRODUCTS; transient, so Gson never sets it.
         */
        private transient SuggestionType mType = SuggestionType.PRODUCTS;

        @Override
        protected String getName() {
            return mProductName;
        }

        @Override
        public void setName(String name, String query) {
            mProductName = name;
            setTitle(query, "");
        }

        @Override
        public SuggestionType getType() {
            return mType;
        }

        @Override
        public void setType(SuggestionType type) {
            mType = type;
        }

        @Override
        public String getUrl() {
            return mProductUrl;
        }

    }

    public static class EmailSuggestions extends Suggestions{

        @SerializedName("name")
        public String mName;

        /**
         * Defaults to POPULAR like PopularSuggestions; any other type only comes through setType.
         */
        private transient SuggestionType mType = SuggestionType.POPULAR;

        public SuggestionType getType() {
            return mType;
        }

        public void setType(SuggestionType type) {
            mType = type;
        }

        @Override
        protected String getName() {
            return mName;
        }

        @Override
        public void setName(String name, String query) {
            mName = name;
            setTitle(query, "");
        }

        @Override
        public String getUrl() {
            return null;
        }

    }

}
