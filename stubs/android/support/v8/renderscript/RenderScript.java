/*
 * Stand-in for the support RenderScript library, which no registry serves: not the real library;
 * scripts run in plain Java on the calling thread.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
