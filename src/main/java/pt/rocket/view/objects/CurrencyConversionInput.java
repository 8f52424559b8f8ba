/*
 * Immutable conversion request: an amount plus the source and target currency codes, fixed in the
 * constructor. The amount is a boxed Double, so null is accepted without checks.
 */
package pt.rocket.view.objects;

/**
 * Class that represents the input object for conversion
 *
 */
public class CurrencyConversionInput {

	private final Double value;
	private final String currencyCode;
	private final String targetCurrencyCode;
	

	public CurrencyConversionInput(Double value, String currencyCode, String targetCurrencyCode) {
		this.value = value;
		this.currencyCode = currencyCode;
		this.targetCurrencyCode = targetCurrencyCode;
	}

	public Double getValue() {
		return value;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public String getTargetCurrencyCode(){
		return targetCurrencyCode;
	}

}
