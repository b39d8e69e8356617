// Stand-in for BlurView (not served by Maven Central): only the members this app calls.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

/**
 * The settings of a BlurView, chained from BlurView.setupWith.
 */
public interface BlurViewFacade {
    /** Drawn behind the content before blurring (e.g. the window background). */
    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);

    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade setBlurRadius(float radius);
}
