/*
 * Checks connectivity through ConnectivityManager and shows dialogs built with
 * CustomDialog.Builder. One dialog is a mobile-data notice the user can turn off; the other offers
 * to open the wireless settings. checkNet and netType each query the active network separately.
 * check3G combines the two and keeps its off switch in the default shared preferences.
 */
package com.drameria.qpz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.drameria.qpz.dialog.CustomDialog.Builder;

public class NetUtil {

	/**
	 * Connect and read timeouts, in ms, of the app's connections.
	 */
	public static final int CONNECTTIMEOUT = 6000;
	public static final int READTIMEOUT = 10000;
	
	/**
	 * 检测网络是否可用
	 * 
	 * @return
	 */
	public static boolean checkNet(Context context) {
		// All switch cases fall through to default, so the network type does not change the
		// result; only a connected state returns true. With no active network, getType throws, and
		// the catch turns that into false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				int nettype = info.getType();
				switch (nettype) {
				case ConnectivityManager.TYPE_MOBILE:// gprs网络
				case ConnectivityManager.TYPE_WIFI:// wifi网络
				default:
					if (info != null && info.isConnected()) {
						// 判断当前网络是否已经连接
						if (info.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
					break;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static int netType(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				// Returns a ConnectivityManager TYPE_ constant, or -1 when the service is missing
				// or getting the active network's type throws.
				return info.getType();
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static void check3G(Context context) {
		// The prompt shows only on mobile data while "nettypetip" is still true, its default.
		if (checkNet(context) && netType(context) == ConnectivityManager.TYPE_MOBILE) {
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final Editor editor = preferences.edit();
			
			if(preferences.getBoolean("nettypetip", true)){
			new Builder(context)
					.setTitle("提示")
					.setMessage("您现在使用的是3G网络，是否总是提示!")
					.setPositiveButton("不提示",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The positive button stores false, so later calls skip the
									// dialog; commit writes the change synchronously.
									editor.putBoolean("nettypetip", false);
									editor.commit();

									dialog.dismiss();
								}
							})
					.setNegativeButton("提示", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			}
		}
	}

	

	public static void showNotNet(final Activity activity) {
		new Builder(activity)
				.setTitle("提示")
				.setMessage("网络不可用，是否打开网络")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								// Uses request code 0, so the activity gets onActivityResult when
								// the user comes back from settings.
								activity.startActivityForResult(intent, 0);

								dialog.dismiss();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
