package pt.rocket.view.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One static block of the about section: a key and its title. The list is kept by the settings
 * screen but none of its values are read.
 */
public class AboutStaticBlock {

    @SerializedName("key")
    private String mKey;
    @SerializedName("title")
    private String mTitle;
}
