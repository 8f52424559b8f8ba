/*
 * Builds up to three home-screen pages for a ViewPager: promotion strips at position 0, a category
 * list with an optional sponsored-products strip at position 1, and brand sections at position 2,
 * with no page for any higher position. instantiateItem inflates each page and keeps its container
 * in a field. The setters later rebuild content into those same containers and call
 * notifyDataSetChanged. Each promotion strip stores an empty impressions list under its index in
 * mapAllProdImpressions and passes the whole map to its HomePromoRecyclerAdapter, and
 * getHomeBoxImpressions reads the lists back by that index. Category clicks come back through
 * onCategoryClick, which opens the category search screen.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.requests.HomePageBrandsRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.WrapperViewPager;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.BrandPromoPage;
import pt.rocket.view.objects.BrandPromoSection;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.PromoPage;
import pt.rocket.view.objects.PromoSection;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;

public class HomepagePagerAdapter extends PagerAdapter implements HomeCategoriesAdapter.IOnCategoryClick{

	/**
	 * Impression lists keyed by strip index; each strip's adapter receives this whole map, cast to
	 * a raw HashMap.
	 */
	private final Map<Integer, ArrayList<ProductImpression>> mapAllProdImpressions;
	private final boolean mIsTablet;
	private final Context mContext;
	private ProductsRecyclerAdapter.MyClickListener mOnPromoItemClickListener;
	private PromoPage mPromoPage;
	private List<Category> mCategories;
	private ArrayList<CatalogProduct> mMabayaProducts;
	private HashMap<String, ProductSeller> mMabayaProductSellers;
	private int mMabayaColor;
	private BrandPromoPage mBrandPromoPage;
	private int mCurrentPosition = -1;
	private LinearLayout mPromosectionsContainer;
	private AdapterView.OnItemClickListener mBrandsListener;
	private IResponseCallback mResponseCallback;
	private LinearLayout mCategoriesContainer;
	private LinearLayout mBrandsContainer;

	/**
	 * Looked up once from the hosting activity; its width sets the item width of every promotion
	 * strip.
	 */
	private final View mMainFragmentContainer;
	/**
	 * Returned by getCount, but only positions 0 to 2 produce a page, so any higher position gets
	 * a null page.
	 */
	private int mNumberOfTabs;

	public HomepagePagerAdapter(final BaseActivity activity, PromoPage promoPage,
			List<Category> categories, ArrayList<CatalogProduct> mabayaProducts,
			HashMap<String, ProductSeller> sellers, int mabayaColor, BrandPromoPage brandsPromoPage, int numberOfTabs, AdapterView.OnItemClickListener brandsItemListener) {
		super();
		this.mContext = activity;
		mapAllProdImpressions = new HashMap<>();
		mIsTablet = activity.isTablet();
		mPromoPage = promoPage;
		mCategories = categories;
		mMabayaProducts = mabayaProducts;
		mMabayaProductSellers = sellers;
		mMabayaColor = mabayaColor;
		mBrandPromoPage = brandsPromoPage;
		mNumberOfTabs = numberOfTabs;
		mMainFragmentContainer = activity.findViewById(R.id.main_fragment_container);
		mBrandsListener = brandsItemListener;
	}

	@Override
	public int getCount() {
		return mNumberOfTabs;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so the test is whether
		// the view equals that key.
		return view.equals(object);
	}

	/**
	 * Inflates a fresh container for the position and keeps it in the matching field so later
	 * setters can refill it. Promotion strips are built only when a promo page is set, and brands
	 * only when a brand page is set. The category grid is always attempted, but
	 * createCategoriesGrid leaves the page empty for a null or empty list. For a position above 2
	 * nothing is inflated or added, and null is returned.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout pageContainer = null;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		switch (position) {
		case 0:
			mPromosectionsContainer = ((LinearLayout) inflater.inflate(
					R.layout.promo_sections_layout, container, false));
			pageContainer = mPromosectionsContainer;
			if(mPromoPage != null) {
				createHomepageBoxes(mPromosectionsContainer, mPromoPage);
			}
			break;
		case 1:
			mCategoriesContainer = ((LinearLayout) inflater.inflate(
					R.layout.promo_sections_layout, container, false));
			pageContainer = mCategoriesContainer;
			createCategoriesGrid(pageContainer, mCategories);
			break;
		case 2:
			mBrandsContainer = ((LinearLayout) inflater.inflate(
					R.layout.promo_sections_layout, container, false));
			
			if(mBrandPromoPage != null) {
				View brandSection = generateBrandsHomePageSection(mBrandPromoPage);
				mBrandsContainer.addView(brandSection);
			}
			pageContainer = mBrandsContainer;
			break;
		}

		if(pageContainer != null) {
			container.addView(pageContainer);
		}

		return pageContainer;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; the container fields still point at it, so a setter called
		// afterwards updates a detached page until instantiateItem replaces the field.
		container.removeView((View) object);
	}

	public HomepagePagerAdapter setOnPromoItemClickListener(
			ProductsRecyclerAdapter.MyClickListener listener) {
		mOnPromoItemClickListener = listener;
		return this;
	}

	/**
	 * Returns the list stored for that strip index, or null if no strip with that index has been
	 * built.
	 */
	public List<ProductImpression> getHomeBoxImpressions(int page) {
		return mapAllProdImpressions.get(page);
	}

	/**
	 * createHomepageBoxes only fills an empty container, so a new page changes nothing on a page
	 * that already has strips unless resetTabPages has cleared it first.
	 */
	public HomepagePagerAdapter setPromoPage(PromoPage promoPage) {
		mPromoPage = promoPage;
		if(mPromosectionsContainer != null) {
			createHomepageBoxes(mPromosectionsContainer, mPromoPage);
			this.notifyDataSetChanged();
		}
		return this;
	}

	/**
	 * When the page exists, the grid is rebuilt at once; otherwise the list is kept for
	 * instantiateItem. The scroll reset runs either way and does nothing while the page is not
	 * built.
	 */
	public HomepagePagerAdapter setCategories(List<Category> categories) {

	    mCategories = categories;
	    if(mCategoriesContainer != null){

	        createCategoriesGrid(mCategoriesContainer, mCategories);
	        this.notifyDataSetChanged();
	    }
	    resetCategoriesPosition();
	    return this;
	}

	/**
	 * A null page leaves the current brand view in place; otherwise the old content is removed
	 * before the new section is added, so repeated calls don't stack sections.
	 */
	public HomepagePagerAdapter setHomeBrands(BrandPromoPage brandsPromoPage) {

	    mBrandPromoPage = brandsPromoPage;
	    if(mBrandsContainer != null && mBrandPromoPage != null){
			mBrandsContainer.removeAllViews();
	        View brandSection = generateBrandsHomePageSection(mBrandPromoPage);
	        mBrandsContainer.addView(brandSection);
	        this.notifyDataSetChanged();
	    }
	    return this;
	}

	/**
	 * Only stores the products; they appear on the categories page the next time
	 * createCategoriesGrid runs, for example through setCategories.
	 */
	public HomepagePagerAdapter setMabayaProducts(ArrayList<CatalogProduct> mabayaProducts) {
		mMabayaProducts = mabayaProducts;
		return this;
	}

	public HomepagePagerAdapter setResponseCallback(IResponseCallback responseCallback) {
		mResponseCallback = responseCallback;
		return this;
	}
	
	/**
	 * Hands the shown page's container to the wrapper pager's measureCurrentView, skipping pages
	 * not yet built. The cast requires that this adapter is attached only to a WrapperViewPager.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		
		if(position != mCurrentPosition){
			WrapperViewPager pager = (WrapperViewPager) container;
			switch(position){
				case 0:
					if(mPromosectionsContainer != null){
						pager.measureCurrentView(mPromosectionsContainer);
					}
					break;
				case 1:
					if(mCategoriesContainer != null){
						pager.measureCurrentView(mCategoriesContainer);
					}
					break;
				case 2:
					if(mBrandsContainer != null){
						pager.measureCurrentView(mBrandsContainer);
					}
				break;
			}
		}
	}

	public void resetCategoriesPosition(){
	    if(mCategoriesContainer != null){
	    	RecyclerView categoriesList = (RecyclerView)mCategoriesContainer.findViewById(R.id.categories_list);
	    	if(categoriesList != null){
	    		categoriesList.scrollToPosition(0);
	    	}
	    }
	}	
	
	/**
	 * Empties the promo and category pages but not the brands page, so the next
	 * createHomepageBoxes or createCategoriesGrid call builds them again.
	 */
	public void resetTabPages(){
		if(mCategoriesContainer != null){
			mCategoriesContainer.removeAllViews();
		}
		if(mPromosectionsContainer != null){
			mPromosectionsContainer.removeAllViews();
		}
	}
	
	private View createHomepageBoxes(ViewGroup container, PromoPage promopage) {

		// Strips are built only into an empty container; on a page that is already filled, the
		// call just makes it visible again.
		if (0 == container.getChildCount()) {

			int position = 0, itemWidth;
			// Item width is a share of the main container width: 80% on phones and 95% on tablets.
			// For example, 1080 px gives 864 or 1026 after the int cast.
			if (!mIsTablet) {
				itemWidth = (int) (mMainFragmentContainer.getWidth() * 0.8);
			} else {
				itemWidth = (int) (mMainFragmentContainer.getWidth() * 0.95);
			}

			// position advances for every section, including empty ones that produce no view.
			// Indexes therefore follow section order, not the number of strips shown: if the
			// second of three sections is empty, the strips use 0 and 2.
			for (PromoSection promoSection : promopage.getPromoSections()) {
				View promoSectionView = generatePromoSection(promoSection.getId(), promoSection.getTitle(), (ArrayList<CatalogProduct>) promoSection.getProducts(),
						position++, itemWidth, promopage.getSellerMap());
				if (promoSectionView != null) {
					container.addView(promoSectionView);
				}
			}
		}
		container.setVisibility(View.VISIBLE);
		return container;
	}

	private View generatePromoSection(String sectionIdentifier, String label, ArrayList<CatalogProduct> products, int index, int itemWidth, HashMap<String,ProductSeller> sellerMap) {

		View view = null;
		// Empty sections return null, so callers add the view only when it is not null.
		if (!products.isEmpty()) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.promo_sections_item_layout,
					mPromosectionsContainer, false);

			// Only the section whose identifier is id_mabaya gets the configured sponsored colour;
			// every other strip is white.
			if (sectionIdentifier != null && sectionIdentifier.equals("id_mabaya") ) {
				view.setBackgroundColor(mMabayaColor);
			} else {
				view.setBackgroundColor( Color.WHITE);
			}

			((TextView) view.findViewById(R.id.products_label)).setText(label);
			RecyclerView recyclerView = ((RecyclerView) view
					.findViewById(R.id.products_list));


			int columnCount = mContext.getResources().getInteger(R.integer.catalog_grid_num_columns);

			// A new empty list replaces any earlier one for this index, so rebuilding a strip
			// starts its impressions over.
			mapAllProdImpressions.put(index, new ArrayList<ProductImpression>());
			HomePromoRecyclerAdapter adapter = new HomePromoRecyclerAdapter.Builder()
					.withItems(products)
					.withElementWidth(itemWidth, columnCount)
					.withViewpagerPosition(index)
					.withMapImpressions((HashMap) mapAllProdImpressions)
					.isTablet(mIsTablet)
					.withProductSellers(sellerMap)
					.build();
			adapter.setOnItemClickListener(mOnPromoItemClickListener);

			adapter.setLoadingView(((BaseActivity) mContext).findViewById(R.id.loading_overlay));

			recyclerView.setAdapter(adapter);

			// Reverse layout is asked for only in right-to-left mode below API 17; from API 17 on,
			// the layout manager follows the view's layout direction itself.
			LinearLayoutManager llm = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1  );


			// Spacing between the items
			int dividerSpacing;
			// Tablets use 4 and phones 10. The value is passed as the first and third arguments of
			// the decoration, with zero in the other two.
			if( mIsTablet )
			{
				dividerSpacing = 4;
			}
			else
			{
				dividerSpacing = 10;
			}
			recyclerView.setLayoutManager(llm);
			recyclerView.addItemDecoration(new SpacesItemDecoration(dividerSpacing,0,dividerSpacing,0));
			recyclerView.setNestedScrollingEnabled(false);
			view.setVisibility(View.VISIBLE);
		}  
		return view;
	}

	private void createCategoriesGrid(ViewGroup container, List<Category> categories) {

		// A null or empty list returns without touching the container, so any existing grid stays
		// as it is.
		if(categories != null && !categories.isEmpty()){
			container.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.categories_list_layout,
					mPromosectionsContainer, false);
			RecyclerView categoriesGrid = (RecyclerView) view.findViewById(R.id.categories_list);

			HomeCategoriesAdapter adapter = new HomeCategoriesAdapter()
					.setCategories(categories)
					.setContext(mContext);
					adapter.setResponseCallback(mResponseCallback)
					.setOnCategoryClick(HomepagePagerAdapter.this)
					.setLoadingView(((BaseActivity) mContext).findViewById(R.id.loading_overlay));

			categoriesGrid.setAdapter(adapter);
			categoriesGrid.setLayoutManager(new LinearLayoutManager(mContext));

			container.addView(categoriesGrid);
			categoriesGrid.setNestedScrollingEnabled(false);

			// The sponsored strip goes below the category list and uses 1 as its impressions key
			// and pager position. That is the same key as the second promotion strip, so building
			// it replaces that entry with a new empty list.
			if ( mMabayaProducts != null && !mMabayaProducts.isEmpty())
			{
				int itemWidth;
				if (!mIsTablet) {
					itemWidth = (int) (mMainFragmentContainer.getWidth() * 0.8);
				} else {
					itemWidth = (int) (mMainFragmentContainer.getWidth() * 0.95);
				}
				View mabayaSection = generatePromoSection("id_mabaya",
						mContext.getString(R.string.STRING_SPONSORED_PRODUCTS),
						mMabayaProducts, 1, itemWidth,
						mMabayaProductSellers);
				container.addView(mabayaSection);
			}
		}
	}
	
	private View generateBrandsHomePageSection(BrandPromoPage promoPage)
	{
		// A blank View is the fallback when filtering leaves no sections, so callers always get a
		// view to add.
		View layout = new View(mContext);
		ArrayList<BrandPromoSection> promoSections = HomePageBrandsRequest.filterBrandSections(promoPage.getPromoSections() );
		
		if(!promoSections.isEmpty())
		{

			LayoutInflater inflater = LayoutInflater.from(mContext);
			layout = inflater.inflate(R.layout.brand_section_recycler,
					mPromosectionsContainer, false);
			
			
			RecyclerView brandsRecycler = (RecyclerView) layout.findViewById(R.id.brand_section_recycler);
			
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
			brandsRecycler.setLayoutManager(linearLayoutManager);
			brandsRecycler.setNestedScrollingEnabled(false);
			HomeBrandSectionRecyclerAdapter adapter = new HomeBrandSectionRecyclerAdapter(mContext, promoSections, mBrandsListener );
			brandsRecycler.setAdapter(adapter);
			
			
		}
		
		return layout;
	}

	/**
	 * The Category object goes unused; only the clicked position is passed as subcategory, with
	 * direct_to_sub set, and the category search screen is pushed onto the back stack. The cast
	 * holds because the constructor takes a BaseActivity.
	 */
	@Override
	public void onCategoryClick(final Category category, int position) {
		Bundle params = new Bundle();
		params.putInt("subcategory", position);
		params.putBoolean("direct_to_sub", true);
		ScreenManager.newScreen(FragmentType.SEARCH_CATEGORIES)
				.setParameters(params)
				.addToBackstack()
				.show((BaseActivity) mContext);
	}
}
