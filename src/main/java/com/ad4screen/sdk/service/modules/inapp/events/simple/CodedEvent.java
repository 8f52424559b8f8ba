/*
 * Base for events made of a numeric code and an optional text value, kept in JSON as an object
 * with code and value fields nested under the subclass's class key. parse and fromJSON both call
 * decode, which fills this instance in place. Equality and hashing use the code, the value and the
 * concrete class.
 */
package com.ad4screen.sdk.service.modules.inapp.events.simple;

import com.ad4screen.sdk.service.modules.inapp.model.events.EventBase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CodedEvent extends EventBase {
    protected Long code;
    protected String value;

    @Override
    public EventBase parse(String value) throws JSONException {
        return decode(value);
    }

    @Override
    public Object fromJSON(String value) throws JSONException {
        return decode(value);
    }

    protected CodedEvent() {
    }

    protected CodedEvent(Long code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * A missing code makes getLong throw JSONException; a missing or null value leaves the field
     * unchanged, which is null on a freshly built instance.
     */
    public CodedEvent decode(String value) throws JSONException {
        JSONObject event = new JSONObject(value).getJSONObject(getClassKey());
        this.code = event.getLong("code");
        if (!event.isNull("value")) {
            this.value = event.getString("value");
        }
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject eventcontainer = new JSONObject();
        JSONObject jsonEvent = new JSONObject();
        // In org.json, put with a null value removes the key, so a null value is left out of the
        // output, which decode accepts.
        jsonEvent.put("code", this.code);
        jsonEvent.put("value", this.value);
        eventcontainer.put(getClassKey(), jsonEvent);
        return eventcontainer;
    }

    @Override
    public Long getCode() {
        return this.code;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * For code 0 and a null value: (31 + 0) * 31 + 0 = 961, since a Long of 0 hashes to 0.
     */
    @Override
    public int hashCode() {
        int seed = 1 * 31;
        Long thisCode = this.code;
        int partialHash = (seed + (thisCode == null ? 0 : thisCode.hashCode())) * 31;
        String thisValue = this.value;
        return partialHash + (thisValue == null ? 0 : thisValue.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requiring the exact same class means a ConcreteEvent and a RegexEvent with the same code
        // and value are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CodedEvent other = (CodedEvent) obj;
        Long thisCode = this.code;
        if (thisCode == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!thisCode.equals(other.code)) {
            return false;
        }
        String thisValue = this.value;
        if (thisValue == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!thisValue.equals(other.value)) {
            return false;
        }
        return true;
    }
}
