/*
 * Draws its image only through matrix, which three paths change: onMeasure rebuilds it to fit,
 * ScaleListener multiplies it, and the owner translates it while dragging. Each path must keep
 * saveScale, origWidth and origHeight in step with matrix. The drawn size is taken as origWidth *
 * saveScale rather than read back, while fixTrans reads only the translation from the matrix. All
 * sizes are 0 until the first measure.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers and pans through a Matrix. At scale 1 the image is fitted
 * inside the view and centred, and origWidth and origHeight hold the size it is drawn at.
 * <p>
 * The view sets no touch listener of its own. Its owner passes each event to mScaleDetector,
 * which updates saveScale and matrix, and does the dragging itself with mode, last and start,
 * moving matrix by getFixDragTrans and then calling fixTrans. Setting saveScale back to 1 and
 * calling requestLayout fits the image again.
 */
public class PinchImageView extends ImageView {

    // Values of mode. The owner sets 0 and 1 and tests for 1 while dragging.
    private static final int NONE = 0;
    private static final int ZOOM = 2;

    /**
     * Scale bounds relative to the fitted size: at 1 the image is never smaller than its fit, and
     * 4 is the deepest zoom.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * Public so the owner can post its drag translations onto the same matrix the view draws.
     */
    public Matrix matrix;
    public int mode = NONE;

    // Last and first touch point of the current drag
    public PointF last = new PointF();
    public PointF start = new PointF();

    /**
     * Zoom relative to the fitted image, from 1 to 4. Exactly 1 means not zoomed.
     */
    public float saveScale = 1f;

    /**
     * Size of the image when fitted at scale 1, in view pixels.
     */
    public float origWidth, origHeight;

    /**
     * Last measured size, used as the zoom pivot and as the bounds in fixTrans; 0 before the first
     * measure.
     */
    public int viewWidth, viewHeight;

    /**
     * Built in sharedConstructing with ScaleListener; the owner feeds it every touch event.
     */
    public ScaleGestureDetector mScaleDetector;

    /**
     * Scratch array for the nine matrix values, reused by fixTrans on every call.
     */
    private float[] m;

    // Drawable size the current fit was made for
    private int fitDrawableWidth, fitDrawableHeight;

    public PinchImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    /**
     * Both constructors end here, so matrix, m and the detector are never null after construction.
     */
    private void sharedConstructing(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        // The MATRIX scale type makes ImageView draw with the image matrix instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Scales matrix about the view centre while the image still fits the view, and about the
     * fingers once it is larger. saveScale stays between 1 and 4.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops the owner's drag while two fingers scale
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= scaleFactor;
            if (saveScale > MAX_SCALE) {
                saveScale = MAX_SCALE;
                // Example: at 3.5, a factor of 1.5 would give 5.25, so saveScale becomes 4 and the
                // factor 4 / 3.5 ≈ 1.143, leaving the matrix at exactly 4 times the fit.
                scaleFactor = MAX_SCALE / origScale;
            } else if (saveScale < MIN_SCALE) {
                saveScale = MIN_SCALE;
                // The same at the lower end: from 1.2, a factor of 0.5 becomes 1 / 1.2, returning
                // exactly to the fit.
                scaleFactor = MIN_SCALE / origScale;
            }

            // The centre is the pivot while either axis still fits. Example: view 1000×600 and fit
            // 1000×500. At 1.1 the height of 550 still fits, so the centre is used; at 1.3
            // (1300×650) both axes overflow and the fingers are the pivot.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            // Scaling about the fingers can leave an edge inside the view; fixTrans pulls it back
            // before drawing.
            fixTrans();
            setImageMatrix(matrix);
            return true;
        }
    }

    /**
     * Moves matrix back so the image covers the view on each axis where it is larger than the
     * view, and centres it on each axis where it is smaller.
     */
    public void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        // Drawn sizes come from origWidth * saveScale, not from the matrix's scale values.
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        // postTranslate shifts in view pixels on top of the current transform.
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    private float getFixTrans(float trans, float viewSize, float contentSize) {
        // Example: view 600 and content 500 with trans 0 return 50, moving the image to x 50.
        if (contentSize <= viewSize) {
            // Smaller than the view: keep it centred
            return (viewSize - contentSize) / 2 - trans;
        }

        // The allowed range is minTrans to 0. Example: view 1000 and content 1500 give −500 to 0,
        // so trans −700 returns 200 and trans 50 returns −50.
        float minTrans = viewSize - contentSize;
        float maxTrans = 0;
        if (trans < minTrans)
            return minTrans - trans;
        if (trans > maxTrans)
            return maxTrans - trans;
        return 0;
    }

    /**
     * Returns the drag delta to apply on one axis: none when the scaled image is no larger than
     * the view on that axis, else the delta itself (fixTrans clamps the result afterwards).
     */
    public float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Equal sizes count as fitting, so an image exactly as wide as the view does not move
        // sideways.
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the normal measure first, so getMeasuredWidth and getMeasuredHeight hold the new
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newWidth = getMeasuredWidth();
        int newHeight = getMeasuredHeight();

        Drawable drawable = getDrawable();
        // Nothing to fit yet, so only the size is recorded and the matrix is left as it is.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || newWidth == 0 || newHeight == 0) {
            viewWidth = newWidth;
            viewHeight = newHeight;
            return;
        }
        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        // A new view size or image size starts again unzoomed. Unchanged sizes keep the zoom,
        // unless saveScale has been set back to 1.
        boolean changed = newWidth != viewWidth || newHeight != viewHeight
                || bmWidth != fitDrawableWidth || bmHeight != fitDrawableHeight;
        viewWidth = newWidth;
        viewHeight = newHeight;
        // Returning here leaves the zoomed matrix and its translation untouched.
        if (!changed && saveScale != 1) {
            return;
        }

        // Fit the image inside the view, keeping its aspect ratio, and centre it
        float scale = Math.min((float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
        saveScale = 1f;
        origWidth = scale * (float) bmWidth;
        origHeight = scale * (float) bmHeight;
        // Remembered so the next measure can tell a new image size from the one already fitted.
        fitDrawableWidth = bmWidth;
        fitDrawableHeight = bmHeight;

        // setScale replaces any earlier zoom or pan before the centring translate.
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
        setImageMatrix(matrix);
    }
}
