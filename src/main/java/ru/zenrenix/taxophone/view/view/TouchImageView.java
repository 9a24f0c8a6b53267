/*
 * Keeps the image's placement in one matrix: fit() resets it to the whole image centred at zoom 1,
 * and the two gesture detectors change it in place, the pinch and the double tap through zoomBy
 * and the drag by translating it. Both the drawable and the view's size feed fit(), so it reruns
 * whenever either changes, and every change is pushed to the view with setImageMatrix.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted in the view that zooms: pinched between its fitted size and four times it, or
 * a double tap to twice and back; zoomed in, it moves with the finger.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Upper bound of m_zoom; the lower bound is 1, the fitted size.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix m_matrix = new Matrix();
    private final ScaleGestureDetector m_scaleDetector;
    private final GestureDetector m_gestureDetector;
    /**
     * Scale relative to the fitted image, kept within 1 to MAX_ZOOM by zoomBy.
     */
    private float m_zoom = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix given to setImageMatrix
        // instead of placing the image itself.
        setScaleType(ScaleType.MATRIX);
        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in, the factor 1/m_zoom brings the zoom back to 1, which zoomBy turns
                // into fit(); for example, m_zoom 3 gives factor 1/3. At zoom 1, factor 2 zooms to
                // twice around the tapped point.
                zoomBy(m_zoom > 1 ? 1 / m_zoom : 2, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 the image stays fitted and does not pan.
                if (m_zoom > 1) {
                    m_matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(m_matrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is 0 until the view is laid out, so the fit is redone once the real size is
        // known.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        m_scaleDetector.onTouchEvent(event);
        m_gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The whole image centred in the view, zoom 1.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        m_zoom = 1;
        // This can run from the superclass constructor before the field initialisers, so m_matrix
        // may still be null here.
        if (drawable == null || m_matrix == null) {
            return;
        }
        m_matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(m_matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        float zoom = Math.max(1, Math.min(MAX_ZOOM, m_zoom * factor));
        // Reaching 1 refits instead of scaling, so the image returns to its centred place and not
        // to wherever drags left it.
        if (zoom == 1) {
            fit();
            return;
        }
        // The matrix already holds m_zoom, so only the ratio is applied: from 3 with factor 2, the
        // zoom is clamped to 4 and the matrix scales by 4/3 around the focus.
        m_matrix.postScale(zoom / m_zoom, zoom / m_zoom, x, y);
        m_zoom = zoom;
        setImageMatrix(m_matrix);
    }
}
