package pt.rocket.view.objects;

/**
 * Class that represents the conversion result of an CurrencyConversionInput object
 *
 */
public class ConversionResult {

	private Double value;
	private Error error;

	private ConversionResult(){
		
	}
	public ConversionResult(Double value, Error error) {
		this();
		this.value = value;
		this.error = error;
	}
	
	public Error getError(){
		return error;
	}
	
	public Double getValue(){
		return value;
	}

}
