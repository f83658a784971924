/*
 * Intercepts every setText call, so text set from code or from a layout passes through here. Each
 * key of MChatApplication.emoticonsIdMap found in the text is covered by an ImageSpan of the key's
 * drawable, drawn as a 20 dp square.
 */
package com.selnovio.ichat.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selnovio.ichat.app.MChatApplication;

import java.util.Map;

/**
 * A TextView that shows each emoticon key of its text as the key's image.
 */
public class EmoticonsTextView extends TextView {

	public EmoticonsTextView(Context context) {
		super(context);
	}

	public EmoticonsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// When there is no text or no emoticon map, the text is set unchanged.
		if (text == null || MChatApplication.emoticonsIdMap == null) {
			super.setText(text, type);
			return;
		}
		SpannableString ss = new SpannableString(text);
		String s = text.toString();
		// 20 dp in pixels, rounded: at density 1.5, 1.5 * 20 + 0.5 = 30.5, cast to 30.
		int size = (int) (getResources().getDisplayMetrics().density * 20 + 0.5f);
		for (Map.Entry<String, Integer> e : MChatApplication.emoticonsIdMap.entrySet()) {
			int start = s.indexOf(e.getKey());
			while (start >= 0) {
				// A drawable is fetched for each match, so each span holds its own drawable.
				Drawable d = getResources().getDrawable(e.getValue());
				d.setBounds(0, 0, size, size);
				ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, start + e.getKey().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes past the match, so a key that repeats gets one span per
				// occurrence.
				start = s.indexOf(e.getKey(), start + e.getKey().length());
			}
		}
		// Sets the SPANNABLE buffer type that holds the image spans.
		super.setText(ss, BufferType.SPANNABLE);
	}
}
