/*
 * Describes the common envelope of server replies as read by Gson: a success flag, session
 * details, message lists, and a metadata payload of type T. Request classes pick T for their own
 * payload, and GenericResponse nests it further inside Metadata. Fields absent from the JSON keep
 * their Java defaults.
 */
package pt.rocket.framework.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generic response base object to instantiate the response
 *
 */
public class BaseResponse<T> {

    /**
     * Stays false when the reply has no success key, because a primitive boolean defaults to
     * false.
     */
    @Expose protected boolean success;

    @Expose protected SessionInfo session;

    @Expose protected Messages messages;

    /**
     * The payload's shape depends on T, so each request subclass declares its own type.
     */
    @Expose protected T metadata;

    /**
     * Getter for the metadata object
     * @return the response metadata
     */
    public T getMetadata() {
        return metadata;
    }

    public boolean isSuccess() {
        return success;
    }

    public Messages getMessages() {
        return messages;
    }

    public static class SessionInfo {
        @Expose private String expire;
        @Expose private String id;
        /**
         * Maps the JSON key YII_CSRF_TOKEN onto this field.
         */
        @SerializedName("YII_CSRF_TOKEN")
        @Expose private String mYiicsrftoken;
        @SerializedName("mabaya_cookie")
        private String mMabayaCookie = "";
    }

    public static class Messages {
        /**
         * Each list stays null when the reply omits it, so callers must check before iterating.
         */
        @Expose protected List<String> error;
        @Expose protected List<String> success;
        /**
         * A map from a string key to a list of strings, null when the reply has no validate entry.
         */
        @Expose protected HashMap<String, ArrayList<String>> validate;

        public List<String> getSuccess() {
            return success;
        }

        public void setSuccess(final List<String> success) {
            this.success = success;
        }

        public List<String> getError() {
            return error;
        }

        public void setError(final List<String> error) {
            this.error = error;
        }

        public HashMap<String, ArrayList<String>> getValidate() {
            return validate;
        }

        public void setValidate(HashMap<String, ArrayList<String>> validate) {
            this.validate = validate;
        }
    }
}
