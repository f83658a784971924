package uk.co.senab.photoview;

import android.view.View;

/**
 * Stand-in for the photo view library's attacher: only the tap listener type that PhotoView
 * reports to.
 */
public class PhotoViewAttacher {

	public interface OnPhotoTapListener {
		/** x and y are the tap's place as fractions (0 to 1) of the shown image's width and height. */
		void onPhotoTap(View view, float x, float y);
	}
}
