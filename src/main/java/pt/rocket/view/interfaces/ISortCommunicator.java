/*
 * Declares one callback that takes a chosen sort object and its position.
 */
package pt.rocket.view.interfaces;

public interface ISortCommunicator {
	public void onSortSelected(Object object, int position);
}
