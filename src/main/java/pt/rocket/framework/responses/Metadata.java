/*
 * Holds the metadata block of a reply: a payload of type T under either a data or a sections key,
 * md5 values, version info, and counters such as the currency rate and message totals. Fields
 * without SerializedName are matched by their own names.
 */
package pt.rocket.framework.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.objects.Section;

public class Metadata<T> {
    @Expose
    protected T data;
    @Expose
    protected T sections;
    @Expose
    protected String md5;

    @Expose private final List<Section> md5Sections = new ArrayList<>();

    @Expose private VersionInfo version;

    /**
     * This and the int counters below stay 0 when their keys are missing.
     */
    @SerializedName("currency_rate_eur")
    private double currencyRate;

    @SerializedName("unread_messages")
    private int unreadMessageCount;

    @SerializedName("total_messages")
    private int totalMessagesCount;

    @SerializedName("total_saved_searches")
    private int mSavedSearchCount;

    @SerializedName("base_url")
    private String baseUrl;

    @SerializedName("action_name")
    private String actionName;

    /**
     * Prefers data and falls back to sections only when data is null, so the result is null only
     * when both are missing.
     */
    public T getData() {
        if (data != null) {
            return data;
        }
        return sections;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public int getTotalMessagesCount() {
        return totalMessagesCount;
    }
}
