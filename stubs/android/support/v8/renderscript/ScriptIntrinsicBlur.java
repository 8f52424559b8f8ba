/*
 * Stand-in for the support RenderScript library's blur script, which no registry serves: not the
 * real library; a plain box blur (one pass along rows, one along columns).
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Like the real script, only radii above 0 and up to 25 are accepted.
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    public void forEach(Allocation output) {
        int w = mInput.mWidth;
        int h = mInput.mHeight;
        int r = Math.round(mRadius);
        int[] rows = new int[w * h];
        blur(mInput.mPixels, rows, w, h, r, 1, w);
        blur(rows, output.mPixels, h, w, r, w, 1);
    }

    /**
     * Averages each pixel with its neighbours up to r away along its line; lines start lineStep
     * apart and hold n pixels step apart.
     */
    private static void blur(int[] in, int[] out, int n, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, red = 0, green = 0, blue = 0, count = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++, count++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                }
                out[base + i * step] = (a / count) << 24 | (red / count) << 16 | (green / count) << 8 | blue / count;
            }
        }
    }
}
