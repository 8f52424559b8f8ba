/*
 * Abstract catalog base that combines BaseFragment with the sort, filter, category, click and
 * wishlist callback interfaces, leaving all their methods to subclasses.
 */
package pt.rocket.view.fragments;

import android.view.View;

import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.interfaces.ICatalogFilterCommunicator;
import pt.rocket.view.interfaces.ICategoryCommunicator;
import pt.rocket.view.interfaces.ISortCommunicator;

public abstract class BaseCatalogTemplate extends BaseFragment implements ISortCommunicator, ICatalogFilterCommunicator,
        ICategoryCommunicator, View.OnClickListener, CatalogAdapter.IWishListManagement {

    public BaseCatalogTemplate() {
    }

    /**
     * Passes its three flags straight to BaseFragment.
     */
    public BaseCatalogTemplate(Boolean isNestedFragment, Boolean hasRightDrawer, Boolean extendedToolBarActive) {
        super(isNestedFragment, hasRightDrawer, extendedToolBarActive);
    }
}
