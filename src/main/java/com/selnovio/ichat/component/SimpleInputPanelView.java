/*
 * Builds a message input bar from an edit field, a send button, an emoticon toggle and an emoticon
 * panel, all found by id once the layout inflates. Send hands the field's text to the registered
 * OnOperationListener. Picking an emoticon inserts an image span at the cursor, or a backspace for
 * the DELETE key. Opening the panel hides the keyboard, and focusing or clicking the field closes
 * the panel. show and hide use fields set in onFinishInflate, so they belong after inflation.
 */
package com.selnovio.ichat.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnovio.ichat.R;
import com.selnovio.ichat.app.MChatApplication;

public class SimpleInputPanelView extends LinearLayout
		implements View.OnClickListener, EmoticoPanelView.OnEmoticoSelectedListener,
		TextWatcher, View.OnFocusChangeListener {
	public static interface OnOperationListener {
		public void onSendContent(String content);
	}

	Context            _context;
	EmoticoPanelView   emoticoPanelView;
	EditText           messageEditText;
	View               sendButton;
	OnOperationListener  onOperationListener;
	View               chat_emotion;
	InputMethodManager inputMethodManager;
	boolean            isChangeSelf = false;

	public SimpleInputPanelView(Context context, AttributeSet attr) {
		super(context, attr);
		_context = context;
	}

	public void toggleVisible() {
		if (this.getVisibility() == View.VISIBLE) this.setVisibility(View.GONE);
		else this.setVisibility(View.VISIBLE);
	}

	public void show() {
		messageEditText.requestFocus();
		this.setVisibility(View.VISIBLE);
		// This toggles the keyboard rather than forcing it open, so calling show while the
		// keyboard is already up closes it.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	public void  hide() {
		// Hint and text are cleared so a reopened bar starts empty; sending does not clear the
		// text.
		messageEditText.setHint(null);
		messageEditText.setText(null);
		emoticoPanelView.setVisibility(View.GONE);
		inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		this.setVisibility(View.GONE);
	}
	public boolean isShowing() {
		return this.getVisibility() == VISIBLE;
	}

	@Override
	public void onFinishInflate() {
		chat_emotion = findViewById(R.id.chat_emotion);
		if(chat_emotion != null) chat_emotion.setOnClickListener(this);

		sendButton = findViewById(R.id.sendMessageButton);
		if(sendButton != null) sendButton.setOnClickListener(this);

		View tmp = findViewById(R.id.messageEditText);
		if(tmp instanceof EditText)
			messageEditText = (EditText) tmp;
		
        emoticoPanelView = (EmoticoPanelView) findViewById(R.id.emoticoPanelView);
        if(emoticoPanelView != null)
        	emoticoPanelView.setOnEmoticoSelectedListener(this);
        if(messageEditText != null)
        	messageEditText.addTextChangedListener(this);
		inputMethodManager = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(messageEditText != null) {
			messageEditText.setOnFocusChangeListener(this);
			messageEditText.setOnClickListener(this);
		}
	}
	public void setOnOperationListener(OnOperationListener onSendContentListener) {
		this.onOperationListener = onSendContentListener;
	}
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.chat_emotion:
				// The keyboard is hidden through the window of whichever view has focus, so the
				// context must be an Activity with a focused view.
				if(emoticoPanelView.getVisibility() == View.VISIBLE) {
					emoticoPanelView.setVisibility(View.GONE);
				} else {
					emoticoPanelView.setVisibility(View.VISIBLE);
					inputMethodManager.hideSoftInputFromWindow(((Activity)_context).getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.sendMessageButton:
				// Empty text sends nothing, and a listener must be set before the send button is
				// pressed.
				if (!TextUtils.isEmpty(messageEditText.getText())) {
					this.onOperationListener.onSendContent(messageEditText.getText().toString());
				}
				break;
			case R.id.messageEditText:
				emoticoPanelView.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onEmoticoSelected(String key) {
		// The DELETE key is fed to the field as a backspace key press, removing the character or
		// span before the cursor.
		if ("DELETE".equals(key)) {
			KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			messageEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
		} else {
			try {
				SpannableString ss = new SpannableString(key);

				// Any exception in this branch is swallowed, so a key that cannot be turned into a
				// drawable inserts nothing.
				int id = MChatApplication.emoticonsIdMap.get(key);
				Drawable d = getResources().getDrawable(id);
				if(d != null) {
					// This converts 20 dp to pixels: density 1.5 gives 30.5, which the int cast
					// turns into 30.
					int size = (int)(getResources().getDisplayMetrics().density * 20 + 0.5f);
					d.setBounds(0 , 0, size, size);
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					// The image covers the first five characters of the key, while the key's text
					// is what stays in the field for getText to read.
					ss.setSpan(span, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					messageEditText.getEditableText().insert(messageEditText.getSelectionStart(), ss);
				}
			} catch (Exception e) {
			}
		}
	}

	public void setHint(String hint) {
		messageEditText.setHint(hint);
	}

	public void setContent(String string) {
		messageEditText.setText(string);
	}

	/**
	 * This is registered as the text watcher in onFinishInflate, but all three callbacks do
	 * nothing.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focus entering the field closes the emoticon panel, as a click on the field does in
		// onClick.
		if(hasFocus) emoticoPanelView.setVisibility(View.GONE);
	}
	
}
