/*
 * Declares one callback that takes a URL and a name for a subcategory.
 */
package pt.rocket.view.interfaces;

public interface ICategoryCommunicator {
	public void executeSubCategory(String url, String name);
}
