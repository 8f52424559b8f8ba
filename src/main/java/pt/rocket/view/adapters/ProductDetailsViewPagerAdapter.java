/*
 * Serves one product-details fragment per product in a swipeable pager. All state comes from the
 * arguments Bundle read in the constructor: the product list, the seller map, the page number, the
 * origin and the list URL. getItem builds each page's arguments from a copy of that bundle plus
 * the product at that position, and creates the fragment through ScreenManager. Two handlers are
 * owned here. The first is exposed by getLoadImagesHandler, and both are emptied every time a page
 * is requested.
 */
package pt.rocket.view.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.ScreenManager;

public class ProductDetailsViewPagerAdapter extends FragmentStatePagerAdapter {

    private int mPageNumber;

    private final ArrayList<? extends CatalogProduct> mProducts;

    /**
     * Pages keyed by SKU followed by position: SKU "ABC" at position 3 gives "ABC3". Keys are held
     * weakly.
     */
    private final WeakHashMap<String, BaseFragment> mTabPages;

    private final HashMap<String, ProductSeller> mAllSellers;

    private final Handler mHandler;
    private final Handler mLayoutHandler;

    private int mCameFrom;

    private final String mProductListUrl;

    private Bundle mArguments;

    private int mMaxItems;

    public ProductDetailsViewPagerAdapter(FragmentManager fm, Bundle arguments) {
        super(fm);

        mProducts = arguments.<CatalogProduct>getParcelableArrayList("products_list_key");
        mTabPages = new WeakHashMap<>();
        mAllSellers = (HashMap<String, ProductSeller>) arguments.getSerializable("seller_list");
        mHandler = new Handler();
        mLayoutHandler = new Handler();
        // Turns the 1-based page number into a 0-based one; a missing key gives -1.
        mPageNumber = arguments.getInt("page_number") - 1;
        mCameFrom = arguments.getInt("came_from_key");
        mProductListUrl = arguments.getString("products_list_url_key");
        mMaxItems = arguments.getInt("max_page_items_key");
        mArguments = arguments;
    }

    @Override
    public int getCount() {
        // Without a product list the pager shows no pages.
        if (mProducts != null) {
            return mProducts.size();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment tabPage;

        String pageKey = mProducts.get(position).getSku() + String.valueOf(position);

        tabPage = mTabPages.get(pageKey);

        if (tabPage == null) {
            // The copy keeps every original argument and overrides these keys for the page. The
            // page_number passed on is the value already lowered by one.
            Bundle args = new Bundle(mArguments);
            args.putBoolean("pager", true);
            args.putParcelable("product", mProducts.get(position));
            args.putSerializable("seller_list", mAllSellers);
            args.putParcelableArrayList("products_list_key", mProducts);
            args.putInt("page_number", mPageNumber);
            args.putInt("came_from_key", mCameFrom);
            args.putString("products_list_url_key", mProductListUrl);
            tabPage = ScreenManager.createFragment(FragmentType.PRODUCT_PAGE_DETAILS, args);
        }

        /*Cancel pending image and layout loads*/
        mHandler.removeCallbacksAndMessages(null);
        // Runs on every call, cached page or not, so anything posted to either handler is dropped
        // whenever the pager asks for a page.
        mLayoutHandler.removeCallbacksAndMessages(null);

        return tabPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    public Handler getLoadImagesHandler(){
        return mHandler;
    }

}
