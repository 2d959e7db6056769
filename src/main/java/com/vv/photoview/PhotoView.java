/*
 * An ImageView whose drawing matrix is baseMatrix, the centred fit, followed by suppMatrix, the
 * user's zoom. updateBaseMatrix recomputes the fit whenever the drawable or the frame changes and
 * clears the zoom. A double tap starts AnimatedZoom, which scales suppMatrix a little on each
 * frame and applies both matrices again.
 */
package com.vv.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view and zooms in on a double tap at the tapped
 * point; another double tap zooms back out.
 */
public class PhotoView extends ImageView {
	private static final float MID_SCALE = 2.5f;
	private static final int ZOOM_DURATION = 200;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the taps that follow, so double
				// taps are reported.
				return true;
			}

			public boolean onDoubleTap(MotionEvent e) {
				float to = getScale() < MID_SCALE ? MID_SCALE : 1f;
				postZoom(new AnimatedZoom(getScale(), to, e.getX(), e.getY()));
				return true;
			}
		});
	}

	/**
	 * Zoom relative to the fit, read from suppMatrix's x scale: 1 when fitted and 2.5 after a
	 * completed double-tap zoom.
	 */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			updateBaseMatrix();
		}
		return changed;
	}

	// 图片居中适应控件大小
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| viewWidth <= 0 || viewHeight <= 0) {
			// With no drawable or no laid-out size nothing is fitted; the next setFrame that
			// changes the frame does the fitting then.
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		// Any zoom is dropped when the fit changes, so a new picture or a new size always starts
		// fitted.
		suppMatrix.reset();
		applyMatrix();
	}

	private void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	private void postZoom(Runnable r) {
		// SDK16 needs API 16
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(this, r);
		} else {
			// Below Jelly Bean the next step is simply posted after 16 ms.
			postDelayed(r, 16);
		}
	}

	private class AnimatedZoom implements Runnable {
		private final float from, to, focalX, focalY;
		private final long startTime = SystemClock.uptimeMillis();

		public AnimatedZoom(float from, float to, float focalX, float focalY) {
			this.from = from;
			this.to = to;
			this.focalX = focalX;
			this.focalY = focalY;
		}

		public void run() {
			float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / ZOOM_DURATION);
			// Linear in time: zooming from 1 to 2.5, at 100 ms t = 0.5 and scale = 1.75. If the
			// current scale is 1.4, delta = 1.25, which scales around the tap point to reach 1.75.
			float scale = from + (to - from) * t;
			float delta = scale / getScale();
			suppMatrix.postScale(delta, delta, focalX, focalY);
			if (t < 1f) {
				postZoom(this);
			} else if (to == 1f) {
				// 缩回原大小时回到居中
				suppMatrix.reset();
			}
			applyMatrix();
		}
	}
}
