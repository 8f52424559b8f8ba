/*
 * Shared REST settings: the base URL every request is sent to (the selected country's API root,
 * ending in "/"), whether the host uses authentication, and the cache time meaning "do not cache".
 */
package pt.rocket.framework.requests.support;

import android.net.Uri;

public class RestContract {

    /**
     * Cache time of a request that must not be cached. Negative, so it never equals a real
     * max-age, nor the 0 Bundle.getInt gives for a missing cache_setting.
     */
    public static final int NO_CACHE = -1;

    /**
     * Base URL of the requests. Empty until a country is chosen; BaseRequest then falls back to
     * the first entry of R.array.servers.
     */
    public static String REQUEST_HOST = "";

    /** Set from R.bool.rest_host_auth_use_it when the first request is built. */
    public static boolean USE_AUTHENTICATION;

    public static void setRequestHost(String host) {
        REQUEST_HOST = host;
    }

    /**
     * @return the host name of REQUEST_HOST, e.g. "example.com" for "http://example.com/mobapi/",
     * or REQUEST_HOST itself when it has none.
     */
    public static String getRequestDomain() {
        String domain = Uri.parse(REQUEST_HOST).getHost();
        return domain != null ? domain : REQUEST_HOST;
    }
}
