/*
 * Outcome of a request or of the start-up steps, put under the "error" key of every response
 * bundle. mId is an HTTP status where one exists, so it can be compared with a response code.
 */
package pt.rocket.framework;

public enum ErrorCode {
    NO_ERROR(0),
    /** The call failed with an IOException. */
    NO_NETWORK(1),
    CONNECT_ERROR(2),
    /** The server answered with an error or without success. */
    REQUEST_ERROR(3),
    NO_COUNTRY_SELECTED(4),
    /** A local database operation failed. */
    DATABASE(5),
    SERVER_IN_MAINTENANCE(503);

    public final int mId;

    ErrorCode(int id) {
        mId = id;
    }

    /**
     * Errors handled by the screens' network-error path (no-connection view, maintenance view,
     * country chooser) instead of a message about the request itself.
     */
    public boolean isNetworkError() {
        return this == NO_NETWORK || this == CONNECT_ERROR || this == SERVER_IN_MAINTENANCE
                || this == NO_COUNTRY_SELECTED;
    }

    /**
     * Reads the code from a failure message: the first code whose name, or whose HTTP status
     * (e.g. "HTTP 503"), the message contains. Any other message, or null, is a REQUEST_ERROR.
     */
    public static ErrorCode retriveCodeFromMessage(String message) {
        if (message != null) {
            for (ErrorCode code : values()) {
                if (message.contains(code.name())
                        || (code.mId >= 100 && message.matches("(?s).*\\b" + code.mId + "\\b.*"))) {
                    return code;
                }
            }
        }
        return REQUEST_ERROR;
    }
}
