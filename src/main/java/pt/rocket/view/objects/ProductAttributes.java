/*
 * Holds one product's catalogue data, filled by Gson from the JSON keys in the SerializedName
 * annotations, and carries it between Android components as a Parcelable by packing its fields
 * into one Bundle. Most price getters build a display string on first call with CurrencyFormatter
 * and cache it in a transient field, so a setter given a non-empty string overrides what would be
 * computed. getSpecialPriceFormated and initialize share the logic that checks the special-price
 * date window, sets useSpecialPrice and cleanSpecialPrice, and rewrites timeremaining from decimal
 * hours into a "Xd Yh Zm " string in place. getCleanSpecialPrice reads cleanSpecialPrice, so one
 * of those two methods, or setCleanSpecialPrice, has to run first, since the default empty string
 * cannot be parsed as a number.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.akquinet.android.androlog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.CurrencyFormatter;

/**
 * Product model shared by JSON parsing and Parcel transfer; raw numbers come from JSON, while the
 * formatted and derived values are worked out on demand.
 */
public class ProductAttributes implements Parcelable {
    private final static String TAG = ProductAttributes.class.getName();

    @Expose
    final private String id;
    @Expose
    private String sku;
    @Expose
    private String name;
    @Expose
    private String url;
    @Expose
    private String description;
    @Expose
    private String brand;
    /**
     * The transient fields are skipped by Gson, so they never come from JSON; they are set by the
     * getters, by setters or by the Parcel constructor.
     */
    private transient String maxPriceFormated;
    private transient String priceFormated;
    private transient String specialPriceFormated;
    private transient String cleanSpecialPrice;
    /**
     * Not transient, so a "max_special_price" value from JSON is kept and getMaxSpecialPrice
     * returns it as is, without falling back to the special price.
     */
    @SerializedName("max_special_price")
    private String maxSpecialPrice;
    /**
     * Raw maximum price; getMaxPrice formats it only when it is above zero and otherwise shows the
     * normal price.
     */
    @Expose
    private double max_price;
    @Expose
    private double price;
    /**
     * Raw special price; zero or less means there is no special price, and the formatted getters
     * then fall back to the normal price.
     */
    @Expose
    private double special_price;
    @Expose
    private double max_saving_percentage;
    /**
     * Final and never null from either constructor; setReviews and setRating change the fields
     * inside it instead of replacing it.
     */
    @SerializedName("ratings_total")
    final private ReviewsCount ratingsTotal;
    @Expose
    private String condition;
    /**
     * Defaults to -1 in the no-argument constructor, so a listing type was not given.
     */
    @SerializedName("listing_type_id")
    private Integer listingTypeId;
    @Expose
    private String size;
    @SerializedName("seller_name")
    private String sellerName;
    @SerializedName("seller_image")
    final private String sellerImage;

    @SerializedName("buyer_name")
    private String buyerName;
    @SerializedName("buyer_image")
    final private String buyerImage;

    @Expose
    private String image;
    /**
     * Remaining time in hours as a decimal string, where "0" means no countdown; the formatting
     * code overwrites it with the display text, so its form changes after the first formatting
     * pass.
     */
    @SerializedName("time_remaining")
    private String timeremaining;

    /**
     * Checked only by getTimeRemaining, so repeated calls there do not parse text that has already
     * been formatted.
     */
    private transient boolean isTimeremainingFormated;
    @SerializedName("special_from_date")
    private String specialFromDate;
    @SerializedName("special_to_date")
    private String specialToDate;
    /**
     * Epoch milliseconds of the special-price dates after the country offset is subtracted; they
     * are written to the Parcel but only read inside the date checks.
     */
    private transient long dateToLong;
    private transient long dateFromLong;
    /**
     * Recomputed on every call to getSpecialPriceFormated or initialize; true means the special
     * price is inside its date window, or has no window.
     */
    private transient boolean useSpecialPrice = true;
    @SerializedName("product_in_customer_wishlist")
    private boolean inWishlist = false;
    @SerializedName("wishlist_counter")
    final private int wishlistCounter;
    
    /**
     * Maps the nested "ratings_total" JSON object, where "sum" is the review count and "avr" the
     * average rating.
     */
    private class ReviewsCount {
        @SerializedName("sum")
        int reviews;
        @SerializedName("avr")
        Double rating;
    }

    /**
     * Gives every string field a non-null empty value so the lazy getters see TextUtils.isEmpty
     * and compute their value; timeremaining starts at "0" so no countdown is formatted.
     */
    public ProductAttributes() {
        super();
        id = "";
        sku = "";
        name = "";
        url = "";

        description = "";
        brand = "";
        maxPriceFormated = "";
        priceFormated = "";
        specialPriceFormated = "";
        cleanSpecialPrice = "";
        maxSpecialPrice = "";

        max_saving_percentage = 0;

        ratingsTotal = new ReviewsCount();
        ratingsTotal.reviews = 0;
        ratingsTotal.rating = 0d;

        listingTypeId = -1;

        size = "";

        sellerName = "";
        sellerImage = "";

        buyerName = "";
        buyerImage = "";

        image = "";
        timeremaining = "0";
        isTimeremainingFormated = false;

        useSpecialPrice = true;

        inWishlist = false;
        wishlistCounter = 0;
    }

    /**
     * Reads the single Bundle written by writeToParcel, so every key here must match the one used
     * there; a key that is absent yields the Bundle default of null, 0 or false.
     */
    private ProductAttributes(Parcel in) {
        super();
        Bundle b = in.readBundle();
        id = b.getString("id");
        sku = b.getString("sku");
        name = b.getString("name");
        url = b.getString("url");

        description = b.getString("description");
        brand = b.getString("brand");
        maxPriceFormated = b.getString("maxPrice");
        priceFormated = b.getString("priceFormated");
        price = b.getDouble("price");
        max_price = b.getDouble("max_price");
        special_price = b.getDouble("special_price");
        specialFromDate = b.getString("specialFromDate");
        specialToDate = b.getString("specialToDate");
        listingTypeId = (Integer) b.getSerializable("listingTypeId");
        specialPriceFormated = b.getString("specialPrice");
        cleanSpecialPrice = b.getString("cleanSpecialPrice");
        maxSpecialPrice = b.getString("maxSpecialPrice");

        max_saving_percentage = b.getDouble("maxSavingPercentage");

        ratingsTotal = new ReviewsCount();
        ratingsTotal.reviews = b.getInt("reviews");
        ratingsTotal.rating = b.getDouble("rating");

        condition = b.getString("condition");

        size = b.getString("size");

        sellerName = b.getString("sellerName");
        sellerImage = b.getString("sellerImage");

        buyerName = b.getString("buyerName");
        buyerImage = b.getString("buyerImage");

        image = b.getString("image");
        timeremaining = b.getString("timeremaining");
        isTimeremainingFormated = b.getBoolean("isTimeremainingFormated");

        useSpecialPrice = b.getBoolean("useSpecialPrice");

        dateToLong = b.getLong("dateToLong");
        dateFromLong = b.getLong("dateFromLong");

        inWishlist = b.getBoolean("product_in_customer_wishlist");
        wishlistCounter = b.getInt("wishlistCounter");
    }

    /**
     * Get the number of reviews.
     * 
     * @return the review count.
     */
    public Integer getReviews() {
        return ratingsTotal.reviews;
    }

    /**
     * Set the number of reviews.
     * 
     * @param reviews the number of reviews to set.
     */
    public void setReviews(final Integer reviews) {
        ratingsTotal.reviews = reviews;
    }

    /**
     * Get the ratings of the product.
     * 
     * @return the rating of the product.
     */
    public Double getRating() {
        return ratingsTotal.rating;
    }

    /**
     * Set the rating of the product.
     * 
     * @param rating the rating to set.
     */
    public void setRating(final Double rating) {
        ratingsTotal.rating = rating;
    }

    /**
     * Get the product id.
     * 
     * @return the product id.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the SKU of the product.
     * 
     * @return the product SKU.
     */
    public String getSku() {
        return sku;
    }

    /**
     * Set the SKU of the product.
     * 
     * @param sku the product SKU.
     */
    public void setSku(final String sku) {
        this.sku = sku;
    }

    /**
     * Get the product name of the product.
     * 
     * @return the product name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the product name of the product.
     * 
     * @param name the product name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Get the description of the product.
     * 
     * @return the product description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of the product.
     * 
     * @param description the product description.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get the brand of the product.
     * 
     * @return the brand of the product.
     */
    public String getBrand() {
        return brand;
    }

    /**
     * Set the brand of the product.
     * 
     * @param brand the brand of the product to set.
     */
    public void setBrand(final String brand) {
        this.brand = brand;
    }

    /**
     * Check if product is in current user's wishlist.
     * 
     * @return true if the product is in the user's wishlist.
     */
    public boolean isInWishlist() {
        return inWishlist;
    }

    /**
     * Set if product is in current user's wishlist.
     * 
     * @param inWishlist true if the product is in the user's wishlist.
     */
    public void setInWishlist(boolean inWishlist) {
        this.inWishlist = inWishlist;
    }
    
    /**
     * Get the number of users that have this product in wishlist.
     * @return the number of wishes 
     */
    public int getWishlistCounter() {
        return wishlistCounter;
    }

    /**
     * Get the maximum price of the product, formatted. Falls back to the formatted price when no
     * maximum price is set.
     * 
     * @return the maximum price of the product.
     */
    public String getMaxPrice() {
        // Caches on first use, so a later change to max_price or price does not show unless
        // setMaxPrice("") clears the cache. With max_price 0 the result is the same string as
        // getPriceFormated.
        if (TextUtils.isEmpty(maxPriceFormated)) {
            if (0 < max_price) {
                maxPriceFormated = CurrencyFormatter.formatCurrency(max_price);
            } else {
                maxPriceFormated = getPriceFormated();
            }
        }
        return maxPriceFormated;
    }

    /**
     * Set the maximum price of the product.
     * 
     * @param maxPrice the maximum price of the product to set.
     */
    public void setMaxPrice(final String maxPrice) {
        this.maxPriceFormated = maxPrice;
    }

    /**
     * Get the price of the product, unformatted.
     * 
     * @return the price of the product.
     */
    public String getPrice() {
        // Plain Double-to-String text, for example 129.9 gives "129.9" and 100 gives "100.0", with
        // no currency symbol.
        return price + "";
    }

    /**
     * Get the price of the product, formatted.
     * 
     * @return the price of the product.
     */
    public String getPriceFormated() {
        // Formats once and keeps the result; setPrice afterwards does not change what is returned
        // unless setPriceFormated("") clears it.
        if (TextUtils.isEmpty(priceFormated)) {
            priceFormated = CurrencyFormatter.formatCurrency(price);
        }
        return priceFormated;
    }

    /**
     * Set the formatted price of the product.
     * 
     * @param priceFormated the formatted price of the product to set.
     */
    public void setPriceFormated(final String priceFormated) {
        this.priceFormated = priceFormated;
    }

    /**
     * Set the price of the product.
     * 
     * @param price the price of the product to set.
     */
    public void setPrice(final Double price) {
        this.price = price;
    }

    /**
     * Get the product URL.
     * 
     * @return the product URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the product URL.
     * 
     * @param url the product URL to set.
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Get the special price of the product, unformatted.
     * 
     * @return the special price of the product.
     */
    public String getSpecialPrice() {
        // Same plain text as getPrice, so 0.0 is returned as "0.0" when there is no special price.
        return special_price + "";
    }

    /**
     * Get the special price of the product, formatted. Returns the formatted price instead when the
     * special price is outside its date range.
     * 
     * @return the special price of the product.
     */
    public String getSpecialPriceFormated() {
        // The cached string ignores the date window; whether it is returned is decided further
        // down by useSpecialPrice.
        if (TextUtils.isEmpty(specialPriceFormated)) {
            if (0 < special_price) {
                specialPriceFormated = CurrencyFormatter.formatCurrency(special_price);
            } else {
                specialPriceFormated = getPriceFormated();
            }
        }

        // Reset before every check, so a failed date parse below leaves the special price active.
        useSpecialPrice = true;

        // Both date fields are expected in this pattern; the formatter reads them in the device's
        // default time zone before the country offset is applied.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Both dates set: the special price applies only while now is between dateFromLong and
        // dateToLong, ends included.
        if (specialToDate != null && specialToDate.length() > 0 && specialFromDate != null && specialFromDate.length() > 0) {

            try {
                Date dateTo = dateFormatter.parse(specialToDate);
                Date dateFrom = dateFormatter.parse(specialFromDate);
                // Moves the parsed time by the offset that CustomApplication gives for the current
                // country's timezone, so the comparison with System.currentTimeMillis uses the
                // shifted instant.
                dateToLong = dateTo.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                dateFromLong = dateFrom.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                // Example: from 10:00 and to 12:00 after the offset; at 12:01 now is past
                // dateToLong, so the normal price is shown.
                if (System.currentTimeMillis() > dateToLong || System.currentTimeMillis() < dateFromLong) {
                    useSpecialPrice = false;
                }

            } catch (Exception e) {
                // A date that does not match the pattern ends up here; the stack trace is printed
                // and useSpecialPrice stays true.
                e.printStackTrace();
            }

        } else if (specialFromDate != null && specialFromDate.length() > 0) {

            // Only a start date: the special price is off until that moment and then has no end.
            try {
                Date dateFrom = dateFormatter.parse(specialFromDate);
                dateFromLong = dateFrom.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                if (System.currentTimeMillis() < dateFromLong) {
                    useSpecialPrice = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (specialToDate != null && specialToDate.length() > 0) {

            // Only an end date: the special price is on until that moment and off after it.
            try {
                Date dateTo = dateFormatter.parse(specialToDate);
                dateToLong = dateTo.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                if (System.currentTimeMillis() > dateToLong) {
                    useSpecialPrice = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The isNumber check skips text this method or getTimeRemaining has already formatted,
        // because "2d 1h " no longer matches. It does not set isTimeremainingFormated, so
        // getTimeRemaining still runs its own check later.
        if (!timeremaining.equals("0") && isNumber(timeremaining)) {
            Log.i("TEST_TIME_REMAINING", " timeremaining " + timeremaining);

            // Hours value: the integer part is hours, the fraction is read as hundredths of an hour
            Float remaining = Float.parseFloat(timeremaining);
            // Example "49.50": intValue 49 is over 24, so days = 49 / 24 = 2 and hours = 49 - 48 =
            // 1. Exactly "24" gives 0 days and 24 hours, because the test is strictly greater than
            // 24.
            int days = ((remaining.intValue() > 24) ? remaining.intValue() / 24 : 0);
            int hours = remaining.intValue() - (days * 24);
            // The fraction is read as hundredths of an hour and scaled to minutes: 0.50 gives 50 *
            // 60 / 100 = 30. Float rounding can lower it, because 0.30 may come out as 29.99 and
            // truncate to 29.
            int minutes = (int) ((remaining % 1f) * 100) * 60 / 100;

            // Zero parts are left out and each part ends with a space, so "49.50" becomes "2d 1h
            // 30m " and "0.00" becomes an empty string.
            timeremaining = days > 0 ? days + "d " : "";
            timeremaining += hours > 0 ? hours + "h " : "";
            timeremaining += minutes > 0 ? minutes + "m " : "";
        }

        if (useSpecialPrice) {
            // Keeps the number used as the buy price: the special price when it is active and
            // above zero, otherwise the normal price, as Double text such as "99.9".
            cleanSpecialPrice = String.valueOf((0 < special_price ? special_price : price));
        } else
            cleanSpecialPrice = String.valueOf(price);
        
        // Outside the window the normal formatted price is returned, which makes hasDiscount
        // false.
        if (!useSpecialPrice) {
            return getPriceFormated();
        }
        return specialPriceFormated;
    }

    public String getSpecialFromDate() {
        return specialFromDate;
    }

    public String getSpecialToDate() {
        return specialToDate;
    }

    /**
     * Set the formatted special price of the product.
     * 
     * @param specialPrice the formatted special price of the product to set.
     */
    public void setSpecialPrice(final String specialPrice) {
        this.specialPriceFormated = specialPrice;
    }

    /**
     * Set the date from which the special price applies.
     * 
     * @param specialFromDate the start date of the special price.
     */
    public void setSpecialFromDatePrice(final String specialFromDate) {
        // Takes the text in the "yyyy-MM-dd HH:mm:ss" form that the date checks parse.
        this.specialFromDate = specialFromDate;
    }

    /**
     * Set the date until which the special price applies.
     * 
     * @param specialToDate the end date of the special price.
     */
    public void setSpecialToDatePrice(final String specialToDate) {
        this.specialToDate = specialToDate;
    }

    /**
     * Get the price without formatting, truncated and multiplied by the country rate.
     * 
     * @return the buy price of the product.
     */
    public String getCleanSpecialPrice() {
        // Truncates the stored decimal and multiplies it by the country rate, for example "129.99"
        // with rate 100 gives 129 * 100. cleanSpecialPrice itself is left as it is, so each call
        // gives the same price.
        long value = Double.valueOf(cleanSpecialPrice).longValue();

        return "" + CustomApplication.INSTANCE.getCountry().getRate() * value;

    }

    /**
     * Set the price of the product without formatting.
     * 
     * @param cleanSpecialPrice the unformatted price of the product to set.
     */
    public void setCleanSpecialPrice(final String cleanSpecialPrice) {
        this.cleanSpecialPrice = cleanSpecialPrice;
    }

    /**
     * Get the maximum special price of the product. Falls back to the formatted special price.
     * 
     * @return the maximum special price of the product.
     */
    public String getMaxSpecialPrice() {
        // When nothing came from JSON or a setter, the value is taken from
        // getSpecialPriceFormated, which also runs the date check and the timeremaining
        // formatting.
        if (TextUtils.isEmpty(maxSpecialPrice)) {
            maxSpecialPrice = getSpecialPriceFormated();
        }
        return maxSpecialPrice;
    }

    /**
     * Set the maximum special price of the product.
     * 
     * @param maxSpecialPrice the maximum special price of the product to set.
     */
    public void setMaxSpecialPrice(final String maxSpecialPrice) {
        this.maxSpecialPrice = maxSpecialPrice;
    }

    /**
     * Get the maximum saving percentage of the product.
     * 
     * @return the maximum saving percentage of the product.
     */
    public Double getMaxSavingPercentage() {
        // Computed only when no value is stored and the two formatted prices differ. Example:
        // price 200 and special_price 150 give round((1 - 0.75) * 100) = 25.0, kept for later
        // calls.
        if (max_saving_percentage == 0 && !getPriceFormated().equals(getSpecialPriceFormated())) {
            max_saving_percentage = Math.round((1 - (special_price / price)) * 100);
        }
        return max_saving_percentage;
    }

    /**
     * Set the maximum saving percentage of the product.
     * 
     * @param maxSavingPercentage the maximum saving percentage of the product to set.
     */
    public void setMaxSavingPercentage(final Double maxSavingPercentage) {
        // A non-zero value stops getMaxSavingPercentage from computing its own.
        this.max_saving_percentage = maxSavingPercentage;
    }

    /**
     * Returns true when the product has a price different than the special price, meaning the
     * product has a discount.
     * 
     * @return true if the product has a price different than the special price, meaning the product
     *         has a discount.
     */
    public boolean hasDiscount() {
        // Compares display strings, not numbers, so a special price that formats the same as the
        // price, or one outside its date window, counts as no discount.
        return !getPriceFormated().equals(getSpecialPriceFormated());
    }

    /**
     * Get the remaining time, formatted as days, hours and minutes.
     * 
     * @return the remaining time.
     */
    public String getTimeRemaining() {
        Log.i(TAG, "code1timeremain getTimeRemaining " + timeremaining);

        // Formats at most once per object; text that is not a plain number, including text already
        // formatted by getSpecialPriceFormated, is returned unchanged.
        if (!isTimeremainingFormated) {
            Log.i(TAG, "code1timeremain isTimeremainingFormated " + timeremaining);

            if (!timeremaining.equals("0") && isNumber(timeremaining)) {
                Log.i(TAG, "code1timeremain converting " + timeremaining);
                Float remaining = Float.parseFloat(timeremaining);
                int days = ((remaining.intValue() > 24) ? remaining.intValue() / 24 : 0);
                int hours = remaining.intValue() - (days * 24);
                // Same conversion as in getSpecialPriceFormated: the fraction is hundredths of an
                // hour turned into whole minutes.
                int minutes = (int) ((remaining % 1f) * 100) * 60 / 100;

                timeremaining = days > 0 ? days + "d " : "";
                timeremaining += hours > 0 ? hours + "h " : "";
                timeremaining += minutes > 0 ? minutes + "m " : "";
            }
            // Set even when nothing was converted, so later setTimeremaining values are returned
            // as given and never formatted here.
            isTimeremainingFormated = true;
        }
        return timeremaining;
    }

    /**
     * Set the remaining time.
     * 
     * @param timeremaining the remaining time to set.
     */
    public void setTimeremaining(final String timeremaining) {
        this.timeremaining = timeremaining;
    }

    /**
     * Get the product condition.
     * 
     * @return the product condition.
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Set the product condition.
     * 
     * @param condition the product condition.
     */
    public void setCondition(final String condition) {
        this.condition = condition;
    }

    /**
     * Get the listing type id.
     * 
     * @return The listing type id.
     */
    public Integer getListingTypeId() {
        return listingTypeId;
    }

    /**
     * Set the listing type id.
     * 
     * @param listingTypeId The listing type id.
     */
    public void setListingTypeId(final Integer listingTypeId) {
        this.listingTypeId = listingTypeId;
    }

    /**
     * Get the size of the product (if applicable).
     * 
     * @return the string size of the product.
     */
    public String getSize() {
        return size;
    }

    /**
     * Set the size of the product.
     * 
     * @param size the string size of the product to set.
     */
    public void setSize(final String size) {
        this.size = size;
    }

    /**
     * Get the product image.
     * 
     * @return the product image.
     */
    public String getImage() {
        return image;
    }

    /**
     * Set the product image.
     * 
     * @param imageUrl the product image.
     */
    public void setImage(final String imageUrl) {
        this.image = imageUrl;
    }

    /**
     * Get the product seller name.
     * 
     * @return the seller name.
     */
    public String getSellerName() {
        return sellerName;
    }

    /**
     * Get the product seller image.
     * 
     * @return the seller image.
     */
    public String getSellerImage() {
        return sellerImage;
    }

    /**
     * Set the product seller name.
     * 
     * @param sellerName the seller name.
     */
    public void setSellerName(final String sellerName) {
        this.sellerName = sellerName;
    }

    /**
     * Get the product buyer name.
     * 
     * @return the buyer name.
     */
    public String getBuyerName() {
        return buyerName;
    }

    /**
     * Get the product buyer image.
     * 
     * @return the buyer image.
     */
    public String getBuyerImage() {
        return buyerImage;
    }

    /**
     * Set the product buyer name.
     * 
     * @param buyerName the buyer name.
     */
    public void setBuyerName(final String buyerName) {
        this.buyerName = buyerName;
    }

    public boolean initialize(JSONObject jsonObject) {

        return true;
    }

    /**
     * Runs the same date-window check and cleanSpecialPrice update as getSpecialPriceFormated,
     * without formatting or returning a price, so it is the way to prepare getCleanSpecialPrice
     * after parsing.
     */
    public void initialize() {

        useSpecialPrice = true;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        if (specialToDate != null && specialToDate.length() > 0 && specialFromDate != null && specialFromDate.length() > 0) {

            try {
                Date dateTo = dateFormatter.parse(specialToDate);
                Date dateFrom = dateFormatter.parse(specialFromDate);
                dateToLong = dateTo.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                dateFromLong = dateFrom.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                if (System.currentTimeMillis() > dateToLong || System.currentTimeMillis() < dateFromLong) {
                    useSpecialPrice = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (specialFromDate != null && specialFromDate.length() > 0) {

            try {
                Date dateFrom = dateFormatter.parse(specialFromDate);
                dateFromLong = dateFrom.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                if (System.currentTimeMillis() < dateFromLong) {
                    useSpecialPrice = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (specialToDate != null && specialToDate.length() > 0) {

            try {
                Date dateTo = dateFormatter.parse(specialToDate);
                dateToLong = dateTo.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());

                if (System.currentTimeMillis() > dateToLong) {
                    useSpecialPrice = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // As in getSpecialPriceFormated, the isNumber check skips text that is already formatted.
        if (!timeremaining.equals("0") && isNumber(timeremaining)) {

            Float remaining = Float.parseFloat(timeremaining);
            int days = ((remaining.intValue() > 24) ? remaining.intValue() / 24 : 0);
            int hours = remaining.intValue() - (days * 24);
            int minutes = (int) ((remaining % 1f) * 100) * 60 / 100;

            timeremaining = days > 0 ? days + "d " : "";
            timeremaining += hours > 0 ? hours + "h " : "";
            timeremaining += minutes > 0 ? minutes + "m " : "";
        }

        // Same choice as in getSpecialPriceFormated: the special price only when it is active and
        // above zero.
        if (useSpecialPrice) {
            cleanSpecialPrice = String.valueOf((0 < special_price ? special_price : price));
        } else
            cleanSpecialPrice = String.valueOf(price);

    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything goes into one Bundle written as a single Parcel entry; any key added here
        // needs a matching read in the Parcel constructor.
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("sku", sku);
        b.putString("name", name);
        b.putString("url", url);

        b.putString("description", description);
        b.putString("brand", brand);

        b.putString("maxPrice", maxPriceFormated);
        b.putString("priceFormated", priceFormated);
        b.putDouble("price", price);
        b.putDouble("max_price", max_price);
        b.putDouble("special_price", special_price);
        b.putString("specialFromDate", specialFromDate);
        b.putString("specialToDate", specialToDate);
        b.putSerializable("listingTypeId", listingTypeId);
        b.putString("specialPrice", specialPriceFormated);
        b.putString("cleanSpecialPrice", cleanSpecialPrice);
        b.putString("maxSpecialPrice", maxSpecialPrice);
        b.putDouble("maxSavingPercentage", max_saving_percentage);

        b.putInt("reviews", ratingsTotal.reviews);
        // Unboxes the Double rating, so it must not be null at this point.
        b.putDouble("rating", ratingsTotal.rating);

        b.putString("condition", condition);

        b.putString("size", size);

        b.putString("sellerName", sellerName);
        b.putString("sellerImage", sellerImage);

        b.putString("buyerName", buyerName);
        b.putString("buyerImage", buyerImage);

        b.putString("image", image);
        b.putString("timeremaining", timeremaining);
        b.putBoolean("isTimeremainingFormated", isTimeremainingFormated);

        b.putBoolean("useSpecialPrice", useSpecialPrice);
        b.putLong("dateToLong", dateToLong);
        b.putLong("dateFromLong", dateFromLong);
        b.putBoolean("product_in_customer_wishlist", inWishlist);
        b.putInt("wishlistCounter", wishlistCounter);

        dest.writeBundle(b);
    }

    private boolean isNumber(String str) {
        // Accepts an optional sign, digits and an optional decimal part, such as "36.50" or "-2",
        // and the group may repeat; text with letters or spaces, such as "1d 2h ", fails.
        return str.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+");
    }

    /**
     * Required by Parcelable; Android uses it to rebuild objects through the private Parcel
     * constructor and to create typed arrays.
     */
    public static final Parcelable.Creator<ProductAttributes> CREATOR = new Parcelable.Creator<ProductAttributes>() {
        @Override
        public ProductAttributes createFromParcel(Parcel in) {
            return new ProductAttributes(in);
        }

        @Override
        public ProductAttributes[] newArray(int size) {
            return new ProductAttributes[size];
        }
    };

}
