/*
 * Turns one form field JSON object into a FormField, matching keys case-insensitively and skipping
 * unknown ones. Scalar keys go straight to setters, while "type" and "rules" go through a Gson
 * that knows InputTypeAdapter. "dataset", "options" and "values" fill the field's choice data, and
 * several JSON shapes are accepted for them. A "dataset_translation" object is only remembered
 * during the loop and applied after the object closes, so it relabels dataset entries wherever it
 * appears. Writing a FormField back to JSON produces no output.
 */
package pt.rocket.framework.responses.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.rocket.view.forms.FieldValidation;
import pt.rocket.view.forms.FormField;
import pt.rocket.view.objects.PollOption;
import pt.rocket.view.utils.InputType;

public class FormFieldAdapter extends TypeAdapter<FormField> {


    @Override
    public void write(JsonWriter out, FormField value) throws IOException {
    }

    /**
     * reads an individual formfield
     */
    @Override
    public FormField read(JsonReader reader) throws IOException {
        String key;
        FormField field = new FormField();
        // Stays empty unless a "dataset_translation" object is read; while it is empty, no
        // relabelling happens at the end.
        HashMap<String,String> datasetTranslation = new HashMap<>();
        reader.beginObject();
        // Created per field so that the "type" value is mapped through InputTypeAdapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(InputType.class,
                new InputTypeAdapter()
        ).create();
        while (reader.hasNext()) {
            key = reader.nextName();
            if (key.equalsIgnoreCase("type")) {
                field.setInputType(gson.fromJson(reader, InputType.class));

            } else if (key.equalsIgnoreCase("id")) {
                field.setId(reader.nextString());

            } else if (key.equalsIgnoreCase("key")) {
                field.setKey(reader.nextString());

            } else if (key.equalsIgnoreCase("name")) {
                field.setName(reader.nextString());

            } else if (key.equalsIgnoreCase("label")) {
                field.setLabel(reader.nextString());

            } else if (key.equalsIgnoreCase("value")) {
                field.setValue(reader.nextString());

            } else if (key.equalsIgnoreCase("scenario")) {
                field.setScenario(reader.nextString());

            } else if (key.equalsIgnoreCase("link_text")) {
                field.setLinkText(reader.nextString());

            } else if (key.equalsIgnoreCase("rules")) {
                FieldValidation validation = gson.fromJson(reader, FieldValidation.class);
                field.setValidation(validation);
            } else if (key.equalsIgnoreCase("dataset")) {
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    // An array dataset uses each entry as both key and label, added to whatever
                    // the field's dataset already holds: ["a","b"] adds a→a and b→b.
                    ArrayList<String> datasetAnswers = gson.fromJson(reader, ArrayList.class);
                    LinkedHashMap<String, String> datasetFilled = field.getDataSet();
                    for (String option : datasetAnswers) {
                        datasetFilled.put(option, option);
                    }
                    field.setDataSet(datasetFilled);
                } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    HashMap<String,String> dataCall = new HashMap<String, String>();
                    // An object dataset maps keys to labels. Its "api_call" entry, if present, is
                    // moved into the field's data calls so it does not become an option:
                    // {"api_call":"x","1":"One"} gives dataset 1→One and data calls api_call→x.
                    LinkedHashMap<String, String> datasetMapped = gson.fromJson(reader, LinkedHashMap.class);
                    if(datasetMapped.containsKey("api_call")){
                        dataCall.put("api_call", datasetMapped.get("api_call"));
                        datasetMapped.remove("api_call");
                    }

                    // Replaces the dataset outright, unlike the array branch, which adds to the
                    // existing one.
                    field.setDataSet(datasetMapped);
                    field.setDataCalls(dataCall);
                }
                else{
                    reader.skipValue();
                }

            } else if (key.equalsIgnoreCase("values")) {

                ArrayList<PollOption> options = gson
                        .fromJson(reader, new TypeToken<ArrayList<PollOption>>(){}.getType());
                HashMap<String, String> pollOptions = new HashMap<String, String>();
                for (PollOption option : options) {
                    pollOptions.put(option.getOption(), option.getValue());
                }

                field.setDataValues(pollOptions);

            }
            else if(key.equalsIgnoreCase("dataset_translation")){
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    datasetTranslation = gson.fromJson(reader, HashMap.class);

                }
                else{
                    reader.skipValue();
                }
            }
            else if(key.equalsIgnoreCase("options")){
                // Elements of an options array may be objects or plain strings; both kinds are
                // appended in order to the field's existing dataset.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    LinkedHashMap<String, String> datasetopt = field.getDataSet();
                    while(reader.hasNext()) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            // A missing value or label defaults to the empty string, so
                            // {"label":"Yes"} stores ""→Yes, and several such options collapse
                            // into one key.
                            String valueOpt = "";
                            String labelOpt = "";
                            while (reader.hasNext()) {
                                key = reader.nextName();
                                if (key.equalsIgnoreCase("value")) {
                                    valueOpt = reader.nextString();
                                } else if (key.equalsIgnoreCase("label")) {
                                    labelOpt = reader.nextString();
                                }
                                else    {
                                    reader.skipValue();
                                }
                            }
                            datasetopt.put(valueOpt, labelOpt);
                            reader.endObject();

                        }
                        else{

                            // A scalar option is its own key and label: "red" gives red→red.
                            String valueOption = reader.nextString();
                            datasetopt.put(valueOption, valueOption);
                        }

                    }
                    reader.endArray();
                    field.setDataSet(datasetopt);
                }
                else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    // For an options object, only the keys are used, each as both key and label;
                    // the values are skipped.
                    String labelResponse = "";
                    reader.beginObject();
                    LinkedHashMap<String, String> datasetopt = field.getDataSet();
                    while(reader.hasNext()) {

                        labelResponse = reader.nextName();


                        datasetopt.put(labelResponse, labelResponse);
                        reader.skipValue();

                    }
                    reader.endObject();

                    Log.i("NEWSLETTER_FORM"," "+ datasetopt);
                    field.setDataSet(datasetopt);
                }
                else{
                    reader.skipValue();
                }

            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // This runs after endObject, so translations apply whatever the key order in the JSON.
        // Each dataset key that has a translation takes its label from the translation map: dataset m→m with translation
        // {"m":"Male"} becomes m→Male. Only the values of existing keys change, so the dataset
        // keeps its size and order.
        if(field.getDataSet()!=null  && !datasetTranslation.isEmpty()) {
            for (Map.Entry<String, String> entry : field.getDataSet().entrySet()) {
                if (datasetTranslation.containsKey(entry.getKey())) {
                    field.getDataSet().put(entry.getKey().toString(), datasetTranslation.get(entry.getKey()));
                }
            }

        }
        Log.i("NEWSLETTER_FORM", " "+field.getDataSet());
        return field;
    }
}
