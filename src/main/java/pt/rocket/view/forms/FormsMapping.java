package pt.rocket.view.forms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Field order of forms: for a form id, the keys of the fields to show and their positions.
 */
public class FormsMapping {

    /**
     * Mappings by form id. Forms without an entry keep every field in the order the server sent.
     */
    public static final HashMap<String, HashMap<String, Integer>> genericMapping = new HashMap<>();

    /**
     * Drops the fields whose key the mapping does not list. An empty mapping lists no order at
     * all, so every field is kept (FormAdapter gives a form an empty mapping once it reads fields).
     */
    public static void removeUnsortedFields(Form form, HashMap<String, Integer> mapping) {
        if (mapping.isEmpty()) {
            return;
        }
        for (Iterator<FormField> it = form.fields.iterator(); it.hasNext();) {
            if (!mapping.containsKey(it.next().getKey())) {
                it.remove();
            }
        }
    }

    /**
     * Orders fields by their position in the parent form's mapping; unmapped fields go last and
     * keep their order.
     */
    public static class ByFieldOrder implements Comparator<FormField> {

        @Override
        public int compare(FormField lhs, FormField rhs) {
            return Integer.compare(position(lhs), position(rhs));
        }

        private static int position(FormField field) {
            Integer position = field.getParent().fieldMapping.get(field.getKey());
            return position == null ? Integer.MAX_VALUE : position;
        }
    }
}
