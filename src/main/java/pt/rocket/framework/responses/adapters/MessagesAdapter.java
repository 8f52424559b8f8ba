/*
 * Reads a messages JSON value into a BaseResponse.Messages, filling its error, success and
 * validate collections through a plain Gson. The keys "error", "success" and "validate" are
 * matched case-insensitively. A value that is not an object is consumed and yields an empty
 * Messages, so read never returns null.
 */
package pt.rocket.framework.responses.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.responses.BaseResponse;

/*
 This adapter parses the "error", "success" and "validate" arrays (or the "validate" object)
 of a messages object into one element of BaseResponse.Messages class.
 Values of any other shape are skipped.
  */

public class MessagesAdapter extends TypeAdapter<BaseResponse.Messages> {


    @Override
    public void write(JsonWriter out, BaseResponse.Messages value) throws IOException {
    }

    @Override
    public BaseResponse.Messages read(JsonReader reader) throws IOException {

        // Returned as created, with nothing set, when the value is not an object or holds none of
        // the known keys.
        BaseResponse.Messages msgs = new BaseResponse.Messages();

        if(reader.peek() == JsonToken.BEGIN_OBJECT){
            reader.beginObject();
            // The casts below are unchecked; Gson fills the raw collections with its default
            // representation of each JSON element.
            Gson gson = new Gson();
            String name;
            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equalsIgnoreCase("error")) {
                    if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        msgs.setError((ArrayList<String>) gson.fromJson(reader, ArrayList.class));

                    }
                    else{
                        reader.skipValue();
                    }
                }else if (name.equalsIgnoreCase("success")) {
                    if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        msgs.setSuccess((ArrayList<String>) gson.fromJson(reader, ArrayList.class));
                    }
                    else{
                        reader.skipValue();
                    }

                }
                else if (name.equalsIgnoreCase("validate")) {
                    // As an object, "validate" maps each key to its messages; as a bare array, it
                    // is wrapped under the key "validate", so ["Invalid email"] becomes
                    // {"validate": ["Invalid email"]}.
                    if(reader.peek() == JsonToken.BEGIN_OBJECT){
                        msgs.setValidate((HashMap<String, ArrayList<String>>) gson.fromJson(reader, HashMap.class));
                    }
                    else if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        ArrayList<String> validates = (ArrayList<String>)gson.fromJson(reader, ArrayList.class);
                        HashMap<String, ArrayList<String>> validateMap = new HashMap<>();
                        validateMap.put("validate",validates);
                        msgs.setValidate(validateMap);
                    }
                    else{
                        reader.skipValue();
                    }
                }
                else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        else{
            // Arrays and all other values are skipped alike, leaving the reader just past this
            // value.
            if(reader.peek() == JsonToken.BEGIN_ARRAY){
                reader.skipValue();
            }
            else{
                reader.skipValue();
            }
        }

        return msgs;
    }
}
