package com.selnovio.ichat.ui.base;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The screens' base: the parameters of their server requests, a progress dialog and toasts.
 */
public class CommonBaseActivity extends FragmentActivity {

	/** The parameters a screen sends with its server requests. */
	protected HashMap<String, Object> apiParams = new HashMap<String, Object>();

	private ProgressDialog progressDialog;

	public void showProgressDialog(String content) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(content);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
