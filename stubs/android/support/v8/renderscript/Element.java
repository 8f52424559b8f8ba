/*
 * Stand-in for the support RenderScript library's element type, which no registry serves: not the
 * real library; only the 8-bit RGBA element.
 */
package android.support.v8.renderscript;

public class Element {

    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
