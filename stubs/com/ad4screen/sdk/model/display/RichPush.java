// Stand-in for the push SDK's RichPush, which no registry serves: the rich content of a push, a page to show when
// the notification opens it.
package com.ad4screen.sdk.model.display;

public class RichPush
{
    /**
     * How a notification is displayed; System is the system notification with its buttons.
     */
    public enum Type
    {
        System
    }

    private final String url;

    public RichPush(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
