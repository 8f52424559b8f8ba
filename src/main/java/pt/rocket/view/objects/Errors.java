package pt.rocket.view.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for the messages a response carries.
 */
public class Errors {

    /**
     * The messages that came as a bare "validate" array (stored under the key "validate"), without
     * the field-keyed ones; null when there are none.
     */
    public static List<String> extractValidateMessageOnly(HashMap<String, ArrayList<String>> validate) {
        return validate.get("validate");
    }
}
