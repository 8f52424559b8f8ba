package pt.rocket.view.forms;

/**
 * One entry of forms/index/: the url from which the form registered under an action is loaded.
 * CustomApplication keeps these keyed by action, and the Forms* requests read the url.
 */
public class FormData {

    private String action;
    private String url;

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
