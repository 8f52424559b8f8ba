/*
 * Maps the type string of a form field onto an InputType constant, reading it as a single JSON
 * string. Several strings share one constant through case fall-through, and every match is exact
 * and case-sensitive.
 */
package pt.rocket.framework.responses.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import pt.rocket.view.utils.InputType;

public class InputTypeAdapter extends TypeAdapter<InputType> {


    @Override
    public void write(JsonWriter out, InputType value) throws IOException {
    }

    @Override
    public InputType read(JsonReader reader) throws IOException {
        // Any string not listed below, including a listed one in different letter case, keeps this
        // default: "Select" gives unknown, while "select" gives list.
        InputType mInputType = InputType.unknown;

        switch (reader.nextString()) {
            case "list":
            case "select":
                mInputType = InputType.list;
                break;

            case "text":

            case "string":
                mInputType = InputType.text;
                break;

            case "password":
                mInputType = InputType.password;
                break;

            case "date":
                mInputType = InputType.date;
                break;

            case "integer":

            case "number":
                mInputType = InputType.number;
                break;

            case "boolean":

            case "checkbox":
                mInputType = InputType.checkBox;
                break;
            case "radio":
                mInputType = InputType.radioGroup;
                break;
            case "email":
                mInputType = InputType.email;
                break;

            case "hidden":
                mInputType = InputType.hide;
                break;

            case "checkbox_link":
                mInputType = InputType.checkBoxList;
                break;

            // An empty type string maps to meta rather than unknown.
            case "":
                mInputType = InputType.meta;
                break;

        }
        return mInputType;
    }
}
