package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the photo view library's PhotoView: an ImageView that reports a single tap inside
 * its shown image to an OnPhotoTapListener, as fractions of the image. It does not zoom.
 */
public class PhotoView extends ImageView {
	private PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener;
	private final GestureDetector detector;

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onTap(e.getX(), e.getY());
			}
		});
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		onPhotoTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private boolean onTap(float x, float y) {
		Drawable d = getDrawable();
		if (onPhotoTapListener == null || d == null) return false;
		// The drawable's bounds as the view draws them: through the image matrix, inside the padding.
		RectF shown = new RectF(d.getBounds());
		getImageMatrix().mapRect(shown);
		shown.offset(getPaddingLeft(), getPaddingTop());
		if (!shown.contains(x, y)) return false;
		onPhotoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
		return true;
	}
}
