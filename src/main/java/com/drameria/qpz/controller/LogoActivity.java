package com.drameria.qpz.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.drameria.qpz.R;
import com.drameria.qpz.dialog.CustomDialog;
import com.drameria.qpz.utils.FileManager;

import java.util.concurrent.TimeUnit;

/**
 * Splash screen. It sets up the file system on a worker thread, then opens GuideActivity on the
 * first launch and MainActivity on later ones.
 */
public class LogoActivity extends Activity {
	
	private TextView textView;
	
	private View container;
	
	private HandlerThread handlerThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlerThread = new HandlerThread("worker");
		// The deadline is taken before setup starts, so the splash lasts about 3000 ms in total,
		// setup time included, not 3000 ms after setup.
		final long endTime = System.currentTimeMillis() + 3000;
		handlerThread.start();
		// This handler runs on the worker looper, which keeps file system setup off the UI thread.
		final Handler handler = new Handler(handlerThread.getLooper());
		setContentView(R.layout.logo);
		container = findViewById(R.id.container);
		container.setBackgroundResource(R.drawable.copyright);
		textView = (TextView) findViewById(R.id.notification);
		TextView copyright = (TextView) findViewById(R.id.copyrighttext);
		textView.setTextColor(Color.BLACK);
		copyright.setTextColor(Color.BLACK);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		String noti = preferences.getString("notification", "www.app.example");
		textView.setText(noti);
		final boolean guided = preferences.getBoolean(guide_code, false);
		editor.putBoolean(guide_code, true);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				FileManager manager = FileManager.getInstance();
				if (manager.initFileSystem(LogoActivity.this)) {
					while(System.currentTimeMillis() < endTime) {
						try {
							TimeUnit.MICROSECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The move to the next screen is posted back to the UI thread through the text
					// view.
					textView.post(new Runnable() {
						
						@Override
						public void run() {
							Intent mainIntent = new Intent(LogoActivity.this, guided ? MainActivity.class : GuideActivity.class);
							LogoActivity.this.startActivity(mainIntent);
							LogoActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						
							editor.commit();
							LogoActivity.this.finish();
							// Quitting the looper ends the worker thread once the splash has
							// handed off.
							LogoActivity.this.handlerThread.getLooper().quit();
						}
					});
				} else {
					showDialog();
				}
			}
		});
	}
	
	private String guide_code = "guide0.2.3";
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker thread also when the splash closes before handing off.
		handlerThread.quit();

	}
	
	/**
	 * Every storage state leads to the same message. Confirming the dialog closes the splash
	 * without opening another screen.
	 */
	private void showDialog() {
		
		String message = null;
		FileManager manager = FileManager.getInstance();
		if (manager.isExternalStorageAvailable()) {	
			if (!manager.isExternalStorageWriteable()) {				
				message = "SD卡不可用!";
			} else {
				message = "SD卡不可用!";
			}
		}  else {
			message = "SD卡不可用!";
		}
		
		new CustomDialog.Builder(LogoActivity.this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LogoActivity.this.finish();
			}
		}).create().show();
	}
}
