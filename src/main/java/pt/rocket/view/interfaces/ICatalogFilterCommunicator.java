/*
 * Declares one no-argument callback, onFilterApplied, for implementing classes.
 */
package pt.rocket.view.interfaces;

public interface ICatalogFilterCommunicator {
	public void onFilterApplied();
}
