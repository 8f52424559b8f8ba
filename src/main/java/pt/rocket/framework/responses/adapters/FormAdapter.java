/*
 * Builds a Form from a JSON object. read opens the object and prepares a Gson that parses each
 * field through FormFieldAdapter. parseForm then walks the top-level keys, storing the scalar
 * properties and sending each field array to parseFields. Once parsing is done, if the form has a
 * field mapping, fields outside it are removed and the rest are sorted by field order. The Gson
 * instance lives in mGson, so it must be set before parseForm runs.
 */
package pt.rocket.framework.responses.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormField;
import pt.rocket.view.forms.FormsMapping;

public class FormAdapter extends TypeAdapter<Form> {


    @Override
    public void write(JsonWriter out, Form value) throws IOException {

    }

    /**
     * Shared between read and parseFields, and created anew on every read call.
     */
    private Gson mGson;

    /**
     * Main object read. Reads a Form object and sets up fetch of fields.
     * Sets up all the mappings for a Form set of fields.
     */
    @Override
    public Form read(final JsonReader reader) throws IOException {
        final Form form = new Form();

        reader.beginObject();
        // Must be created before parseForm, because parseFields reads every field through it.
        mGson = new GsonBuilder()
                .registerTypeAdapter(FormField.class,
                        new FormFieldAdapter()
                ).create();

        parseForm(reader, form);

        // Pruning and sorting happen only after all keys are read, so the order of "id" and
        // "fields" in the JSON does not affect them.
        if(form.fieldMapping !=null) {
            FormsMapping.removeUnsortedFields(form, form.fieldMapping);
            Collections.sort(form.fields, new FormsMapping.ByFieldOrder());
        }
        reader.endObject();

        return form;
    }

    private void parseForm(JsonReader reader, Form form) throws IOException {
        String name;
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equalsIgnoreCase("id")) {
                form.id = reader.nextString();
                // Looks up the mapping registered for this form id; if a field array is parsed
                // afterwards, parseFields assigns its own map in place of this one.
                form.fieldMapping = FormsMapping.genericMapping.get(form.id);

            } else if (name.equalsIgnoreCase("form") || name.equalsIgnoreCase("name")) {
                form.name = reader.nextString();

            } else if (name.equalsIgnoreCase("method")) {
                form.method = reader.nextString();

            } else if (name.equalsIgnoreCase("action")) {
                form.action = reader.nextString();

            } else if (name.equalsIgnoreCase("submit")) {
                form.submit = reader.nextString();

            } else if (name.equalsIgnoreCase("label")) {
                form.label = reader.nextString();

            } else if (name.equalsIgnoreCase("fields")) {
                // "fields" and "options" are parsed the same way; parseFields clears the list
                // first, so the last such array in the object wins.
                parseFields(reader, form);

            } else if (name.equalsIgnoreCase("options")) {
                parseFields(reader, form);
                
            } else {
                reader.skipValue();
            }
        }
    }

    /**
     * Reads each field separately
     */
    private void parseFields(JsonReader reader, Form form) throws IOException {
        // mFieldKeyMap is not cleared here, so keys from an earlier array remain, and a repeated
        // key maps to the last field read.
        form.fields.clear();
        form.fieldMapping = new HashMap<>();
        FormField field;
        reader.beginArray();
        while (reader.hasNext()) {
            field = mGson.fromJson(reader, FormField.class);
            field.setParent(form);
            form.fields.add(field);
            form.mFieldKeyMap.put(field.getKey(), field);
        }
        reader.endArray();
    }

}
