/*
 * Builds the pages of a user profile pager, one fragment per profile tab, and keeps a count and
 * title for each tab. The tab list comes from a string resource: the constructor may drop its
 * first entry and may reverse it. Page positions are turned into tabs by the parent
 * UserProfileFragment, whose tab list also indexes the count and title arrays. Created tab
 * fragments are cached per tab so later refreshes can reach them. Instances come only from the
 * nested Builder.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.SellerInformation;
import pt.rocket.view.utils.ScreenManager;

public class UserProfilePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Shared base arguments: getItem copies them before adding tab-specific keys, so the original
	 * bundle is never changed.
	 */
	private final Bundle mFragmentArguments;
	private final int mProfilePagesCount;
	/**
	 * Cache of created tab fragments keyed by tab, filled by getItem and read by
	 * notifyTabDataSetChanged.
	 */
	private final HashMap<UserProfileFragment.Tabs, BaseFragment> mTabPages;
	/**
	 * Item counts shown in page titles, parallel to mTabTitles and indexed by the tab's position
	 * in the parent's tab list.
	 */
	private final int[] mTabItemCount;
	private final String[] mTabTitles;
	private SellerInformation mSellerInformation;
	private final UserProfileFragment.IUserProfileUpdate mIUserProfileUpdate;
	private final UserProfileFragment mParentFragment;
	private String mSellerName;
	
	private UserProfilePagerAdapter(Context context, FragmentManager fragmentManager,
			Builder builder) {
		super(fragmentManager);
		mFragmentArguments = builder.getFragmentArguments();
		mSellerInformation = builder.getSellerInformation();
		mIUserProfileUpdate = builder.getIUserProfileUpdate();
		mParentFragment = builder.getParentFragment();
		boolean isCurrentUser = builder.isCurrentUser();
		// A fixed-size list backed by the resource array, so the steps below use subList and
		// reverse rather than remove.
		List<String> tabs = Arrays.asList(context.getResources().getStringArray(R.array.STRING_PROFILE_TABS));
		
		// When viewing someone else's profile with no wishlist URL or no wishlist items, the first
		// resource entry is dropped. mSellerInformation must then be non-null. For example, five
		// titles become four.
		if (!isCurrentUser && (null == mSellerInformation.getWishlistUrl() || mSellerInformation.getNumberWishlist() <= 0))
			tabs = tabs.subList(1, tabs.size());
		
		// Other users' profiles and right-to-left layouts show the tabs in reverse order.
		if (!isCurrentUser || CustomApplication.INSTANCE.isRTL())
			Collections.reverse(tabs);

		mTabTitles = tabs.toArray(new String[tabs.size()]);
		mTabItemCount = new int[mTabTitles.length];
	
		mTabPages = new HashMap<UserProfileFragment.Tabs, BaseFragment>();
		// The page count is fixed here. Later calls to setSellerInformation do not add or remove
		// tabs.
		mProfilePagesCount = mTabTitles.length;
		
		if (mFragmentArguments != null)
			mSellerName = mFragmentArguments.getString("seller_screen_name");
	}


    @Override
    public Fragment getItem(int position) {
    	// The parent fragment maps the pager position to a tab, so the order of positions follows
    	// the parent's tab list.
    	UserProfileFragment.Tabs currentTab = getOffsettedTab(position);
    	Bundle fragmentArguments = new Bundle(mFragmentArguments); 
    	// Returns the cached fragment when one exists, so each tab's fragment is created once per
    	// adapter.
    	Fragment fragment = mTabPages.get(currentTab);
    	// Sets the global visited-profile name on every call, including cache hits.
    	CustomApplication.setCurrentlyVisitedProfileName(mSellerName);
        if (fragment == null) {
        	switch (currentTab) {
			case PRODUCTS_TAB:
				fragmentArguments.putString("seller_screen_name", mSellerName);
				fragmentArguments.putString("products_url", mSellerInformation.getShopApiUrl());
				fragment = ScreenManager.createFragment(FragmentType.USER_PROFILE_PRODUCTS, fragmentArguments);
				break;
			case FEEDBACK_TAB:
				fragmentArguments.putString("feedback_url", mSellerInformation.getRatingsUrl());
				fragment = ScreenManager.createFragment(FragmentType.USER_PROFILE_FEEDBACK, fragmentArguments);
				break;
			case FOLLOWERS_TAB:
				fragmentArguments.putString("screen_name", mSellerName);
				fragment = ScreenManager.createFragment(FragmentType.USER_PROFILE_FOLLOWERS, fragmentArguments);
				break;
			case FOLLOWING_TAB:
				fragmentArguments.putString("screen_name", mSellerName);
				fragment = ScreenManager.createFragment(FragmentType.USER_PROFILE_FOLLOWING, fragmentArguments);
				break;
			case WISHLIST_TAB:
				fragmentArguments.putString("seller_screen_name", mSellerName);
				fragment = ScreenManager.createFragment(FragmentType.USER_PROFILE_WISHLIST, fragmentArguments);
				break;
			default:
				break;
			}
        	if (fragment != null)
        		((BaseFragment) fragment).setUserProfileUpdateCallback(mIUserProfileUpdate);
        	// Caches the new fragment under its tab. If the switch produced none, a null is
        	// stored, and the next call tries again because get returns null.
        	mTabPages.put(currentTab, (BaseFragment) fragment);
        }
 
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	UserProfileFragment.Tabs t = getOffsettedTab(position);
    	// The title is the count, a newline, then the name. For example, count 12 and title
    	// Followers give "12\nFollowers". Both arrays are read at the tab's index in the parent's
    	// tab list.
    	return String.valueOf(mTabItemCount[mParentFragment.getProfileTabs().indexOf(t)]) + "\n" + mTabTitles[mParentFragment.getProfileTabs().indexOf(t)];
    }
    
    @Override
    public int getCount() {
        return mProfilePagesCount;
    }
    
    public void addTabItemCount(UserProfileFragment.Tabs tab, int count) {
    	// Stores the count only when the tab's index lies between 0 and the last array slot, and
    	// ignores it otherwise. The new count appears the next time getPageTitle is called.
    	if (mParentFragment.getProfileTabs().indexOf(tab) >= 0 && (mTabItemCount.length -1 >= mParentFragment.getProfileTabs().indexOf(tab)) )
    		mTabItemCount[mParentFragment.getProfileTabs().indexOf(tab)] = count;
	}

	public void setSellerInformation(SellerInformation mSellerInformation) {
		this.mSellerInformation = mSellerInformation;
	}

	public void notifyTabDataSetChanged(final UserProfileFragment.Tabs tab) {
		// A Handler made without a Looper posts to the calling thread's looper, so the refresh
		// runs after the current work on that thread finishes.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				// Turns the tab into its list index, then back into a tab through
				// getTabByPosition. Only a fragment that getItem has already created gets
				// ACTION_REFRESH; otherwise nothing happens.
				BaseFragment tabFragment = mTabPages.get(getOffsettedTab(mParentFragment.getProfileTabs().indexOf(tab)));
				if (tabFragment != null)
					tabFragment.sendValuesToFragment(UserProfileFragment.ProfileActions.ACTION_REFRESH.ordinal(), null);
			}
		});
	}
	
	private UserProfileFragment.Tabs getOffsettedTab(int position) {
		return mParentFragment.getTabByPosition(position);
	}
	
	/**
	 * Collects the constructor inputs. isCurrentUser defaults to false, which means seller
	 * information must be given. A parent fragment is needed for titles, counts and positions.
	 */
	public static class Builder {
		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private Bundle mFragmentArguments;
		private SellerInformation mSellerInformation;
		private UserProfileFragment.IUserProfileUpdate mIUserProfileUpdate;
		private UserProfileFragment mParentFragment;
		private boolean mIsCurrentUser;
		
		public UserProfilePagerAdapter build(){
			return new UserProfilePagerAdapter(mContext, mFragmentManager, this);
		}

		public Builder(Context context, FragmentManager fragmentManager) {
			this.mContext = context;
			this.mFragmentManager = fragmentManager;
		}

		public Builder withFragmentArguments(Bundle fragmentArguments) {
			mFragmentArguments = fragmentArguments;
			return this;
		}

		public Builder withSellerInformation(SellerInformation sellerInformation) {
			mSellerInformation = sellerInformation;
			return this;
		}
		
		public Builder withUserProfileUpdateListener(UserProfileFragment.IUserProfileUpdate userProfileUpdate) {
			mIUserProfileUpdate = userProfileUpdate;
			return this;
		}
		
		public Builder isCurrentUser(boolean isCurrentUser){
			mIsCurrentUser = isCurrentUser;
			return this;
		}

		public Builder withParent(UserProfileFragment parentFragment) {
			mParentFragment = parentFragment;
			return this;
		}
		
		public Bundle getFragmentArguments() {
			return mFragmentArguments;
		}

		public SellerInformation getSellerInformation() {
			return mSellerInformation;
		}

		public UserProfileFragment.IUserProfileUpdate getIUserProfileUpdate() {
			return mIUserProfileUpdate;
		}
		
		public UserProfileFragment getParentFragment() {
			return mParentFragment;
		}
		
		public boolean isCurrentUser() {
			return mIsCurrentUser;
		}
	}
}
