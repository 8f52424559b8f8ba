/*
 * Loads the brand sections shown in the home page brands tab, keeping them in a local table and in
 * a static page object. prepareRequest decides whether the network reply will be used. With
 * NO_CACHE it clears the table; otherwise it loads the stored sections and sets mVirtualRequest
 * when there are any. parseSuccessResponse stores and saves fresh data only when mVirtualRequest
 * is false, then always hands the static page to updateResponseObject.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.BrandsSectionsTableHelper;
import pt.rocket.view.objects.BrandPromoPage;
import pt.rocket.view.objects.BrandPromoSection;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Request that fetches the list of brands to be showed on the home page tabs->brands section
 */
public class HomePageBrandsRequest extends BaseRequest<BaseResponse<BrandPromoPage>, BrandPromoPage> {

    /**
     * Static, so every instance of this request shares the same page. The last loaded sections
     * stay here between requests.
     */
    private static BrandPromoPage mBrandsHomePage;

    /**
     * Starts the {@link Call} to get the information
     */
    @Override
    protected void callAPIRequest() {
        IBrandPromosection brandPromosection = mRetrofit.create(IBrandPromosection.class);
        Call<BaseResponse<BrandPromoPage>> call = brandPromosection.call();
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_BRAND_PROMO_SECTIONS_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // Created on first use so the cache branches below always have a page to fill.
        if (mBrandsHomePage == null) {
            mBrandsHomePage = new BrandPromoPage();
        }
        if (bundle.containsKey("cache_setting")) {
            // NO_CACHE empties the stored sections and clears mVirtualRequest, so the network
            // response will be stored and saved.
            if (bundle.getInt("cache_setting") == RestContract.NO_CACHE) {
                mVirtualRequest = false;
                BrandsSectionsTableHelper.clear();
            } else {
                // Any other cache setting loads the stored sections. mVirtualRequest is true only
                // when at least one section is stored, e.g. 0 sections gives false and 4 gives
                // true.
                ArrayList<BrandPromoSection> brandPromoSections = BrandsSectionsTableHelper.getBrandPromoSections();
                mBrandsHomePage.setPromoSections(brandPromoSections);
                mVirtualRequest = !(mBrandsHomePage == null || mBrandsHomePage.getPromoSections().isEmpty());
            }
        } else {
            // A bundle without "cache_setting" is handled the same as a setting other than
            // NO_CACHE.
            ArrayList<BrandPromoSection> brandPromoSections = BrandsSectionsTableHelper.getBrandPromoSections();
            mBrandsHomePage.setPromoSections(brandPromoSections);
            mVirtualRequest = !(mBrandsHomePage == null || mBrandsHomePage.getPromoSections().isEmpty());
        }
        return bundle;
    }

    @Override
    protected Bundle parseSuccessResponse(BaseResponse<BrandPromoPage> response, Response rawResponse) {
        Bundle bundle = new Bundle(mParameters);
        // Only a non-virtual request replaces the shared page with the response and writes its
        // sections to the table. Otherwise the stored sections loaded in prepareRequest are kept.
        if (!mVirtualRequest) {
            mBrandsHomePage = response.getMetadata();
            ArrayList<BrandPromoSection> promoSections = mBrandsHomePage.getPromoSections();
            BrandsSectionsTableHelper.saveBrandPromoSection(promoSections);
        }
        // Publishes whichever page is current, fresh or stored.
        updateResponseObject(mBrandsHomePage);
        return bundle;
    }

    /**
     * Method that filters the given brand sections array list and returns only sections with 3 or 6 brands
     *
     * @param sections array list with the brand sections to filter
     * @return filtered array list
     */
    public static ArrayList<BrandPromoSection> filterBrandSections(ArrayList<BrandPromoSection> sections) {
        // Keeps sections whose brand count is exactly 3 or 6, in their original order. For
        // example, counts 3, 4, 6, 7 keep the first and third. An empty input gives an empty list.
        ArrayList<BrandPromoSection> result = new ArrayList<>();
        for (BrandPromoSection section : sections) {
            if (section.getBrands().size() == 3 || section.getBrands().size() == 6) {
                result.add(section);
            }
        }
        return result;
    }

    /**
     * Interface used to communicate with the API
     */
    public interface IBrandPromosection {
        @GET("main/homepagebrands/")
        Call<BaseResponse<BrandPromoPage>> call();
    }
}
