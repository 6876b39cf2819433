/*
 * Keeps two matrices. fitMatrix holds the centred fit of the drawable into the padded content
 * area; zoomMatrix holds that fit plus the user's scale and movement, and is the matrix the view
 * draws with. Touch events go first to the scale detector, and to the gesture detector only when
 * no pinch is in progress. Every change to zoomMatrix runs keepInside, which shifts the image back
 * so it is centred or fills the view. fitImage resets all of this at construction, for each new
 * drawable and on each size change.
 */
package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets the user zoom it: pinch to zoom, double tap
 * to zoom in or back out, drag to move a zoomed image. While zoomed it takes horizontal drags from
 * a parent ViewPager until the image edge is reached. A new image resets the zoom.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix fitMatrix;
    private Matrix zoomMatrix;
    /**
     * Scale relative to the fit, held between 1 and MAX_ZOOM by zoomBy. It is kept apart because
     * zoomMatrix also carries the fit scale.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        fitMatrix = new Matrix();
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getParent() != null) {
                    // Stops a parent such as a ViewPager from turning the pinch into a page swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector report the scrolls and double
                // taps that follow it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // From the fit, a double tap zooms to 2.5 around the tap. From any zoom above 1,
                // even a slight pinch, it returns to the fit.
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The distances are old minus new position, so negating them moves the image
                    // with the finger. At zoom 1 drags are ignored.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the ImageView constructor, before init has run.
        if (zoomMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * A zoomed image can scroll while its edge on that side is outside the view.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (zoom <= 1f || bounds == null) {
            return false;
        }
        // The one-pixel margin absorbs rounding. For example, with a content width of 1080 and a
        // right edge at 1080.5, this reports no scroll, so a parent pager may page.
        return direction < 0 ? bounds.left < -1f : bounds.right > contentWidth() + 1f;
    }

    /**
     * Scales the image to fit the view, centred, and drops any zoom.
     */
    private void fitImage() {
        zoom = 1f;
        fitMatrix.reset();
        Drawable drawable = getDrawable();
        // When there is no drawable, the drawable has no size, or the view is not laid out yet,
        // the fit stays the identity matrix.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && contentWidth() > 0 && contentHeight() > 0) {
            // CENTER keeps the aspect ratio. A 2000×1000 image in a 1000×1000 area is scaled by
            // 0.5 to 1000×500 and moved down by 250.
            fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, contentWidth(), contentHeight()), Matrix.ScaleToFit.CENTER);
        }
        zoomMatrix.set(fitMatrix);
        setImageMatrix(zoomMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The zoom is clamped and the applied factor is recomputed from the clamped value. For
        // example, at zoom 3 a factor of 2 gives 4, so the factor actually applied is 4/3.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        // The focus is moved into content coordinates because the image matrix applies inside the
        // padding.
        zoomMatrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        keepInside();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise stops it from
     * leaving a gap at an edge.
     */
    private void keepInside() {
        RectF bounds = imageBounds();
        if (bounds != null) {
            zoomMatrix.postTranslate(correction(bounds.left, bounds.right, contentWidth()),
                    correction(bounds.top, bounds.bottom, contentHeight()));
        }
        setImageMatrix(zoomMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        // A smaller image is centred. For example, a 500-wide image at 100 in a 1000 view moves by
        // (1000−500)/2−100 = 150. A larger image is only pulled back to close a gap at an edge.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Bounds come out in content coordinates, the same space as contentWidth and
        // contentHeight.
        zoomMatrix.mapRect(bounds);
        return bounds;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
