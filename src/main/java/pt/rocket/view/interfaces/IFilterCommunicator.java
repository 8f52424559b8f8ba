/*
 * Declares one callback that takes a selected object and its position.
 */
package pt.rocket.view.interfaces;

public interface IFilterCommunicator {
	public void onFilterSelected(Object object, int position);
}
