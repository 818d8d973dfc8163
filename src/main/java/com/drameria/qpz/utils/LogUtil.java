/*
 * Wraps android.util.Log so that a single static switch silences every level at once.
 */
package com.drameria.qpz.utils;

import android.util.Log;

/**
 * 日志记录
 */
public class LogUtil {

	/**
	 * Shared by all callers and open by default; report(false) closes logging and report(true)
	 * reopens it.
	 */
	private static boolean m_closed = false;
	
	public static void report(boolean enabled){
		m_closed = !enabled;
	}
	
	public static boolean isClosed(){
		return m_closed;
	}
	
	public static void i(String tag, String msg) {
		if (!m_closed) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (!m_closed) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (!m_closed) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (!m_closed) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (!m_closed) {
			Log.w(tag, msg);
		}
	}
	
}
