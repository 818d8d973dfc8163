/*
 * Shows a progress-style dialog built from R.layout.progressdialog through the static show()
 * factory. show() applies the cancel settings, fills or hides the title, sets the message and
 * displays the dialog before returning it. The message can be changed afterwards with
 * setMessage(). A volatile canceled flag can be polled across threads, but it changes only through
 * setCanceled().
 */
package com.drameria.qpz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drameria.qpz.R;

public class CustomProgressDialog2 extends Dialog {

	/**
	 * Assigned only inside show(); a dialog built directly through a constructor leaves it unset.
	 */
	private TextView messageView;
	private volatile boolean canceled = false;

	/**
	 * 需要自己写style的时候用这个构造
	 */
	public CustomProgressDialog2(Context context, int theme) {
		super(context, theme);
	}
	
	public CustomProgressDialog2(Context context) {
		super(context, R.style.Dialog);
	}

	public static CustomProgressDialog2 show(Context context, CharSequence title, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Null title and message are turned into empty text, so the later checks can call
		// toString() safely.
		if (title == null) {
			title = "";
		}

		if (message == null) {
			message = "";
		}
		CustomProgressDialog2 dialog = new CustomProgressDialog2(context, R.style.Dialog);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		View layout = inflater.inflate(R.layout.progressdialog, null);

		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv = (TextView) layout.findViewById(R.id.title);
		// A title of only whitespace, such as "  ", hides the title text and gives the header
		// container its own background instead.
		if (title.toString().trim().equals("")) {
			ViewGroup titleView = (ViewGroup) layout.findViewById(R.id.titlecon);
			titleView.setBackgroundResource(R.drawable.dialog_header);
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}
		dialog.messageView = (TextView) layout.findViewById(R.id.message);
		if (message != null) {
			dialog.messageView.setText(message);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Call only on a dialog returned by show(), since that is where messageView is assigned.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Reports only what setCanceled() last stored; cancelling the dialog does not change it.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
