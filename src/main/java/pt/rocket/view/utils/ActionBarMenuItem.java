/*
 * Pairs each named action bar entry with an id from the generated R class, so code can hold a menu
 * entry as a constant and read its id through resId.
 */
package pt.rocket.view.utils;

import pt.rocket.view.R;

/**
 * values() and ordinal() follow the declaration order below, so inserting a constant shifts the
 * ordinals of all later ones.
 */
public enum ActionBarMenuItem {
	NEXTSTEP(R.id.action_next_step), 
	DONE(R.id.action_done), 
	RESETALL(R.id.action_reset_all),
	REPORT_ITEM(R.id.action_report_item), 
	SEARCH(R.id.action_search), 
	SEARCH_SCREEN(R.id.action_search_screen), 
	SELL(R.id.action_sell), 
	WISHLIST(R.id.action_wishlist), 
	OVERFLOW(R.id.action_overflow_menu), 
	FILTER(R.id.action_filter), 
	SORT_SORTBY(R.id.action_sort_sortby), 
	SORT_HIGHESTPRICE(R.id.action_sort_highestprice), 
	SORT_LOWESTPRICE(R.id.action_sort_lowestprice), 
	SORT_POPULARITY(R.id.action_sort_popularity), 
	SORT_LATEST(R.id.action_sort_latest), 
	SORT_ENDINGSOON(R.id.action_sort_endingsoon), 
	CHAT(R.id.action_chat),
	MARK_READ(R.id.action_mark_read),
	PROFILE_SHOP(R.id.action_profile_shop),
	MESSAGES_OVERFLOW(R.id.action_messages_overflow_menu),
	PROFILE_OVERFLOW(R.id.action_profile_overflow_menu),
	WISHLIST_OVERFLOW(R.id.action_wishlist_overflow_menu),
	SHOP_OVERFLOW(R.id.action_shop_overflow_menu),
	RIGHT_DRAWER(R.id.action_right_drawer),
	CUSTOM_SEARCH(R.id.action_custom_search),
	PDV_OVERFLOW(R.id.action_pdv_overflow),
    CART(R.id.action_cart_icon);

	/**
	 * Set once by the constructor and public, so callers read it directly with no getter.
	 */
	public final int resId;

	private ActionBarMenuItem(int resId) {
		this.resId = resId;
	}
}
