package pt.rocket.view.forms;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.forms.pojo.DynamicForm;

/**
 * A server-sent form, filled by FormAdapter: its properties and fields in display order.
 */
public class Form {

    public String id;
    public String name;
    public String method;
    public String action;
    public String submit;
    public String label;

    public ArrayList<FormField> fields = new ArrayList<>();

    /**
     * Every parsed field by its key, including fields FormsMapping removed from the list.
     */
    public HashMap<String, FormField> mFieldKeyMap = new HashMap<>();

    /**
     * Field key to display position, or null when the form has no mapping.
     */
    public HashMap<String, Integer> fieldMapping;

    /**
     * The dynamic forms built for this form by the screen that shows it.
     */
    public ArrayList<DynamicForm> dynamicForms;

    public HashMap<String, FormField> getFieldKeyMap() {
        return mFieldKeyMap;
    }
}
