// Stand-in for BlurView (not served by Maven Central): only the members this app calls.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A container over part of the screen that should look like frosted glass. The stand-in does not
 * blur (no RenderScript here): once set up it lays a light veil over what lies behind it, under
 * its children. The clear drawable, the algorithm and the radius are accepted and not used.
 */
public class BlurView extends FrameLayout {

    private static final int VEIL_COLOR = 0x99FFFFFF;

    private boolean setUp;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** rootView: the view whose content lies behind this one. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        setUp = true;
        setWillNotDraw(false);
        invalidate();
        return facade;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (setUp) {
            canvas.drawColor(VEIL_COLOR);
        }
    }

    private final BlurViewFacade facade = new BlurViewFacade() {
        @Override
        public BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable) {
            return this;
        }

        @Override
        public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
            return this;
        }

        @Override
        public BlurViewFacade setBlurRadius(float radius) {
            return this;
        }
    };
}
