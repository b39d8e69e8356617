/*
 * Zooms by scaling and translating the view itself, not the image inside it. onTouchEvent feeds
 * events in parent coordinates to a pinch detector and a double-tap detector, and pans on
 * single-finger moves. zoomTo and moveBy share the scale field and limit the translation so the
 * edges of the scaled view never move inside its original frame. setPhotoUri resets to 1x before
 * loading a new image.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco view showing a whole photo, zoomable by pinch (1x to 3x) or double tap and movable
 * while zoomed.
 */
public class UriPhotoView extends SimpleDraweeView {

    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * The current zoom, mirrored into scaleX and scaleY; 1 means no zoom.
     */
    private float scale = 1f;
    /**
     * The last pointer position in parent coordinates, updated on every event so a move pans by
     * the distance since the previous event.
     */
    private float lastX;
    private float lastY;

    public UriPhotoView(Context context) {
        super(context);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom: any zoom above 1x returns to 1x, otherwise it
                // goes to 2x around the tap.
                zoomTo(scale > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setPhotoUri(Uri uri) {
        // Resetting first keeps the new photo from inheritting the old zoom; at 1x moveBy limits
        // the translation to 0, so the focus point does not matter.
        zoomTo(1f, 0, 0);
        setImageURI(uri);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are read in the parent's coordinates, which do not move with the zoom.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        // getMatrix holds the view's own scale and translation; applying it and offsetting by left
        // and top gives parent coordinates, which keep pinch and pan steady while the view itself
        // moves.
        parentEvent.transform(getMatrix());
        parentEvent.offsetLocation(getLeft(), getTop());
        scaleDetector.onTouchEvent(parentEvent);
        gestureDetector.onTouchEvent(parentEvent);
        float x = parentEvent.getX();
        float y = parentEvent.getY();
        // Pans only when zoomed, with one finger, and not during a pinch.
        if (parentEvent.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f
                && parentEvent.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            moveBy(x - lastX, y - lastY);
        }
        lastX = x;
        lastY = y;
        parentEvent.recycle();
        if (getParent() != null) {
            // while zoomed the drag moves the photo, not the pager
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        // The untransformed event still goes to the Drawee view, but true is returned regardless
        // so this view keeps the whole gesture.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Zooms to newScale keeping the point under the focus (parent coordinates) in place.
     */
    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        // The focus offset from the view's current centre, which is left plus half the width plus
        // the translation, because scaling pivots on the centre by default.
        float dx = focusX - getLeft() - getWidth() / 2f - getTranslationX();
        float dy = focusY - getTop() - getHeight() / 2f - getTranslationY();
        // Going from 1x to 2x with the focus 100 px right of the centre gives factor -1, a shift
        // of -100 px, so the point under the finger stays in place.
        float factor = 1f - newScale / scale;
        scale = newScale;
        setScaleX(scale);
        setScaleY(scale);
        moveBy(dx * factor, dy * factor);
    }

    private void moveBy(float dx, float dy) {
        // The scaled view overhangs each side by (scale-1)*width/2, for example 500 px at 2x on a
        // 1000 px view; clamping to that keeps the photo covering its frame.
        float maxX = (scale - 1f) * getWidth() / 2f;
        float maxY = (scale - 1f) * getHeight() / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }
}
