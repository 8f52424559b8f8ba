package pt.rocket.view.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface that may be implemented by classes that want to define methods to transform themselves
 * to JSON objects and vice versa
 * 
 *
 */
public interface IJSONSerializable {
	
	/**
	 * Initialize this object with a JSON representation
	 * @param jObject JSONObject to initialize its data
	 * @return true if object was properly initialized; false in error case
	 * @throws JSONException
	 */
	public boolean initialize(JSONObject jObject) throws JSONException;
	
	/**
	 * @return a JSON representation of this object
	 */
	public JSONObject toJSON();

}
