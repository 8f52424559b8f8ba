/*
 * Deserialises one filter JSON object into a Filter by streaming its keys, collecting id, name,
 * type, multi flag and options, then handing them all to Filter.initializeFilter. Keys are matched
 * case-insensitively and unknown keys are skipped, so any key missing from the JSON falls back to
 * the defaults set at the start of read. Two flags are derived while reading: isPrice from the id
 * and isColor from the options. Writing a Filter back to JSON produces no output.
 */
package pt.rocket.framework.responses.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;

public class FilterAdapter extends TypeAdapter<Filter> {


    @Override
    public void write(JsonWriter out, Filter value) throws IOException {

    }

    @Override
    public Filter read(JsonReader reader) throws IOException {
        // Defaults used when a key is absent: empty id and name, LIST type, no options, and all
        // flags false.
        String id = "";
        String name = "";

        Filter.TYPE type = Filter.TYPE.LIST;

        ArrayList<FilterOption> options = new ArrayList<FilterOption>();
        Boolean multi = false;
        Boolean isColor = false;
        Boolean isPrice = false;

        reader.beginObject();
        Gson gson = new Gson();
        String key;
        while (reader.hasNext()) {
            key = reader.nextName();
            if (key.equalsIgnoreCase("id")) {
                id = reader.nextString();// id

                // Case-insensitive match against the enum constant's name, so an id equal to PRICE
                // in any letter case marks a price filter.
                if(id.equalsIgnoreCase(Filter.ID.PRICE.name())) {
                    isPrice = true;
                }
            } else if (key.equalsIgnoreCase("type")) {
                type = fetchType(reader.nextString());
            } else if (key.equalsIgnoreCase("multi")) {
                multi = reader.nextBoolean();
            } else if (key.equalsIgnoreCase("name")) {
                name = reader.nextString();
            } else if (key.equalsIgnoreCase("options")) {
                // "options" may be an array of option objects or a single option object; any other
                // value is skipped and the list stays empty.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        FilterOption option = gson.fromJson(reader, FilterOption.class);

                        // One such option is enough to set the flag, and nothing resets isColor to
                        // false afterwards.
                        if ((option.getHexValue() != null && !option.getHexValue().isEmpty())
                                || (option.getImageURL() != null && !option.getImageURL().isEmpty())) {
                            //an option with a hex value or an image marks a color filter
                            isColor = true;
                        }

                        options.add(option);
                    }
                    reader.endArray();
                }

                else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    FilterOption option = gson.fromJson(reader, FilterOption.class);

                    if ((option.getHexValue() != null && !option.getHexValue().isEmpty())
                            || (option.getImageURL() != null && !option.getImageURL().isEmpty())) {
                        isColor = true;
                    }
                    options.add(option);
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }

        }
        reader.endObject();

        return Filter.initializeFilter(id, type, multi, name, options,
                isColor, isPrice);
    }

    /**
     * Maps the type string with case-sensitive equals: "range" gives RANGE, but "Range" or any
     * unknown string keeps the LIST default.
     */
    private Filter.TYPE fetchType(String typeName) {
        Filter.TYPE type = Filter.TYPE.LIST;
        if (typeName.equals("range")) {
            type = Filter.TYPE.RANGE;
        } else if (typeName.equals("boolean")) {
            type = Filter.TYPE.BOOLEAN;
        } else if (typeName.equals("indexlist")) {
            type = Filter.TYPE.INDEXLIST;
        }
        return type;
    }

}
