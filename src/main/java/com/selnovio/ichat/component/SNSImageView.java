package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.SNSImage;

/**
 * An article's picture: shows the thumbnail, and a tap opens the full image in a
 * SinglePhotoViewDialog with the thumbnail as its placeholder.
 */
public class SNSImageView extends WebImageView implements View.OnClickListener {
	private SNSImage image;

	public SNSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void display(Article article, SNSImage image) {
		this.image = image;
		loadLocale(image.thumbnail);
	}

	@Override
	public void onClick(View v) {
		SinglePhotoViewDialog dialog = new SinglePhotoViewDialog(getContext());
		dialog.setImage(image.image, getDrawable());
		dialog.show();
	}
}
