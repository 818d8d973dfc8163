/*
 * Builds a themed dialog through a fluent Builder whose setters only record the title, message,
 * button texts, listeners, items, a hint or a custom view. create() inflates R.layout.dialog and
 * wires those values into it. The content area shows the custom view if one is set, else an
 * EditText carrying the hint, else a list of items. The message is set up independently of that
 * choice. The list and message heights are capped after the first layout by one-shot global layout
 * listeners that measure the window's decor view, and callers read typed text through the dialog's
 * public editText field.
 */
package com.drameria.qpz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.qpz.R;

public class CustomDialog extends Dialog {

	private static final String TAG = "CustomDialog";
	/**
	 * Assigned only by create() when a hint is set and no content view is given; on any other path
	 * it stays null, so callers must know which path built the dialog before reading it.
	 */
	public EditText editText;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		Context context;
		private String title;
		private CharSequence message;
		private String negativeButtonText;
		private String positiveButtonText;
		private String hintString;
		private View contentView;
		/**
		 * The click callbacks made in create() read these fields through the builder instance, so
		 * reassigning a listener on the builder after create() changes which listener fires.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener, itemClickListener;
		private DialogInterface.OnCancelListener onCancelListener;
		private boolean cancelable = true;
		CharSequence[] items;
		/**
		 * Screen height in pixels, read once in the constructor; create() derives the first list
		 * bound from it as screenH - 100.
		 */
		private int screenH;

		public Builder(Context context) {
			this.context = context;
			DisplayMetrics dm = new DisplayMetrics();
			// 取得窗口属性
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
			screenH = dm.heightPixels;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = context.getText(title).toString();
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setHintString(String hintString) {
			this.hintString = hintString;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(positiveButtonText).toString();
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, final DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(negativeButtonText).toString();
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, final DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}

		public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener itemClickListener) {
			this.items = items;
			this.itemClickListener = itemClickListener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public CustomDialog create() {
			@SuppressWarnings("static-access")
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			// The transparent window background leaves all visible framing to the inflated layout.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			dialog.setCancelable(cancelable);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			View layout = inflater.inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// A null text hides the button. A text with a null listener shows a button with no
			// click handling. The positive click does not dismiss the dialog, so its listener must
			// dismiss it if needed.
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener runs before dismiss(), so it can still read dialog
							// state such as editText.
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			final LinearLayout contentViewContainer = (LinearLayout) layout.findViewById(R.id.content);
			// The content view takes precedence over the hint, and the hint over the items; only
			// the first one set is used.
			if (contentView != null) {
				contentViewContainer.removeAllViews();
				// A view with no layout params is given full width and wrap-content height before
				// being added.
				if (contentView.getLayoutParams() == null) {
					contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				contentViewContainer.addView(contentView, contentView.getLayoutParams());
			} else if (hintString != null) {
				dialog.editText = (EditText) layout.findViewById(R.id.edittext);
				dialog.editText.setVisibility(View.VISIBLE);
				dialog.editText.setHint(hintString);
			} else if (items != null) {
				final ListView listView = (ListView) layout.findViewById(R.id.listview);
				listView.setVisibility(View.VISIBLE);
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.dialoglistitem, items);
				listView.setAdapter(adapter);
				final int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dialogListitemHeight);
				// A first bound taken before any layout exists; for example, an 800-pixel screen
				// gives 700.
				final int maxHeight = screenH - 100;

				// Once laid out, cap the list height to the space left in the dialog
				listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed right away so the measurement and resize run only on the first
						// layout pass.
						listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int height = dialog.getWindow().getDecorView().getHeight();
						int padding_height = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
						int dialog_title_height;
						View view = dialog.getWindow().getDecorView().findViewById(R.id.titlecon);
						dialog_title_height = view.getHeight();
						int dialog_button_height = context.getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
						// The space left inside the laid-out window. For example, a 900-pixel
						// decor with 16 padding, a 60 title and an 80 button bar gives 900 - 32 -
						// 60 - 80 = 728.
						int maxHeight = height - padding_height * 2 - dialog_title_height - dialog_button_height;
						int listHeight;
						if (items.length * itemHeight > maxHeight) {
							listHeight = maxHeight;
						} else {
							listHeight = items.length * itemHeight;
						}
						// The list gets a fixed height only when it is capped; otherwise it wraps
						// its rows.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listHeight == maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
						listView.setLayoutParams(lp);
					}
				});
				// Provisional height from the screen bound, used until the layout listener
				// replaces it. With 48-pixel rows and a bound of 700, 5 items give 240 (wrap
				// content), while 20 items give 960, which is capped to a fixed 700.
				int listHeight;
				if (items.length * itemHeight > maxHeight) {
					listHeight = maxHeight;
				} else {
					listHeight = items.length * itemHeight;
				}
				if (itemClickListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The row position is passed as the "which" argument, and the dialog
							// is dismissed after the listener returns.
							itemClickListener.onClick(dialog, position);
							dialog.dismiss();
						}
					});
				}
				// Clears the container so the list is added back as its only child, with the
				// provisional height params.
				contentViewContainer.removeAllViews();
				contentViewContainer.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listHeight == maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (message != null) {
				final TextView textView = (TextView) layout.findViewById(R.id.message);
				// Lets the message scroll when the layout listener below caps its height.
				textView.setMovementMethod(ScrollingMovementMethod.getInstance());
				textView.setText(message);
				textView.setVisibility(View.VISIBLE);
				textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int height = dialog.getWindow().getDecorView().getHeight();
						int padding_height = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
						int dialog_title_height;
						View view = dialog.getWindow().getDecorView().findViewById(R.id.titlecon);
						dialog_title_height = view.getHeight();
						int dialog_button_height = context.getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
						int dialog_message_height;
						view = dialog.getWindow().getDecorView().findViewById(R.id.message);
						dialog_message_height = view.getHeight();

						int maxHeight = height - padding_height * 2 - dialog_title_height - dialog_button_height;
						// The message keeps wrap-content height unless its measured height exceeds
						// the space left, in which case it is fixed at that space and scrolls.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dialog_message_height > maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
						textView.setLayoutParams(lp);
					}
				});
			}
			// Fires only when the dialog is cancelled, for example by back when cancelable; it
			// does not fire for button or item dismissals.
			if (onCancelListener != null) {
				dialog.setOnCancelListener(onCancelListener);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
