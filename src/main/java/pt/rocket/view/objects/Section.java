package pt.rocket.view.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One API section with the md5 of its content and its url, as listed in "md5Sections".
 */
public class Section {

    @SerializedName("name")
    private String mName;
    @SerializedName("md5")
    private String mMd5;
    @SerializedName("url")
    private String mUrl;

    public Section(String name, String md5, String url) {
        mName = name;
        mMd5 = md5;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getMd5() {
        return mMd5;
    }

    public String getUrl() {
        return mUrl;
    }
}
