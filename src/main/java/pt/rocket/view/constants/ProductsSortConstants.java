/*
 * Lists the product sort options, each paired with the fixed string held in its public final
 * description field.
 */
package pt.rocket.view.constants;

public enum ProductsSortConstants {
	HIGHEST_PRICE("highestprice"), LOWEST_PRICE("lowestprice"), POPULARITY("popularity"), LATEST("latest"), 
	ENDING_SOON("endingsoon"), DISCOUNT_PERCENTAGE("discount_percentage"), DISCOUNT_AMOUNT("discount_amount"),
	DISTANCE("distance");

	public final String description;

	ProductsSortConstants(String description) {
		this.description = description;
	}
}
