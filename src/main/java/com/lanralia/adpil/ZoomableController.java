package com.lanralia.adpil;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Interface for handling matrix transformations.
 */
public interface ZoomableController {

    /**
     * Listener interface for notifying of changes to the transform
     */
    public interface Listener {
        void onTransformChanged(Matrix newTransform);
    }

    /**
     * Sets a listener to be notified of matrix changes
     */
    void setListener(Listener listener);

    /**
     * Returns whether interacting with the image is enabled
     */
    public boolean isEnabled();

    /**
     * Sets whether the interacting with the image (touching) is enabled
     */
    public void setEnabled(boolean enabled);

    /**
     * Sets the image bounds, in image space.
     */
    void setImageBounds(RectF imageBounds);

    /**
     * Sets the view bounds, in view space.
     */
    void setViewBounds(RectF viewBounds);

    /**
     * Returns the current matrix
     */
    Matrix getTransform();

    float getScaleFactor();

    /**
     * Call this to pass touch events to the ZoomableController
     */
    boolean onTouchEvent(MotionEvent event);
}
