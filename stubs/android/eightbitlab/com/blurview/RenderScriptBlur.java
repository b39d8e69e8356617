// Stand-in for BlurView (not served by Maven Central): only the members this app calls.
package eightbitlab.com.blurview;

import android.content.Context;

/**
 * Blurring with RenderScript. The stand-in BlurView does not blur, so this holds nothing.
 */
public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }
}
