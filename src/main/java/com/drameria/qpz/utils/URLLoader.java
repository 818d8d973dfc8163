/*
 * Runs HTTP requests as AsyncTasks and reports start, progress, result and failure to one shared
 * listener on the UI thread. load sends a text request by GET or POST and delivers the body as a
 * String. requestImage fetches a URL and delivers a BitmapDrawable. Each call starts a new task,
 * so several can run at once, and each callback goes to whatever listener is set when it fires.
 * Each load call overwrites the method field before its task copies it.
 */
package com.drameria.qpz.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 请求状态 1.START 2.PROGRESS 3.COMPLETE 4.FAULT
 */
public class URLLoader {
	private static final String TAG = "URLLoader";
	/**
	 * Callbacks run on the UI thread through AsyncTask. onFault covers non-200 responses,
	 * exceptions, a missing result and cancellation.
	 */
	public static interface OnHttpResultListener {
		public void onStart();
		public void onProgress(int downloadsize, int total);

		public void onComplete(Object data);

		public void onFault();
	}
	public static enum METHOD {
		POST,
		GET
	}
	/**
	 * Copied from NetUtil: 6000 ms to connect and 10000 ms per read.
	 */
	private final int connectTimeout = NetUtil.CONNECTTIMEOUT;
	private final int readTimeout = NetUtil.READTIMEOUT;
	private OnHttpResultListener onHttpResultListener;
	/**
	 * Each task takes the method as it is when load() creates it.
	 */
	private METHOD requestMethod = METHOD.GET;

	public void setOnHttpResultListener(OnHttpResultListener onHttpResultListener) {
		this.onHttpResultListener = onHttpResultListener;
	}

	public METHOD getRequestMethod() {
		return this.requestMethod;
	}

	public void setRequestMethod(METHOD requestMethod) {
		this.requestMethod = requestMethod;
	}
	/**
	 * 简单的GET请求
	 * 
	 * @param urlstr
	 */
	public void load(String urlstr) {
		// Resets the shared method to GET, so a method chosen earlier with setRequestMethod does
		// not apply to this call.
		requestMethod = METHOD.GET;
		new GetInfoRequest().execute(urlstr);
	}

	/**
	 * 按指定请求方式带参数请求
	 * 
	 * @param urlstr
	 * @param params
	 */
	public void load(String urlstr, METHOD method, String params) {
		// params goes into the query string for GET or the request body for POST; null params adds
		// nothing.
		requestMethod = method;
		new GetInfoRequest().execute(urlstr, params);
	}

	public void requestImage(String urlstr) {
		requestMethod = METHOD.GET;
		new GetImageRequest().execute(urlstr);
	}

	/**
	 * The image task does not read requestMethod and never calls publishProgress; it relies on
	 * HttpURLConnection's default GET.
	 */
	private class GetImageRequest extends AsyncTask<String, Integer, Boolean> {

		private Drawable resultObject;

		@Override
		protected void onPreExecute() {
			// 开始请求
			if (onHttpResultListener != null) {
				onHttpResultListener.onStart();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean success = true;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);

				// 开始下载
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					// The decoded drawable is kept on the task so onPostExecute can pass it to the
					// listener.
					resultObject = new BitmapDrawable(is);
					is.close();
				} else {
					success = false;
				}
				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		/**
		 * A successful run with a result goes to onComplete; a successful run without one, or a
		 * failure, goes to onFault, so one of them runs for each finished task.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// 返回结果
			if (result) {
				// 返回成功
				if (onHttpResultListener != null && resultObject != null) {
					onHttpResultListener
							.onComplete(resultObject);
				} else {
					// 没有结果
					if (onHttpResultListener != null) {
						onHttpResultListener.onFault();
					}
				}
			} else {
				// 返回失败
				if (onHttpResultListener != null) {
					onHttpResultListener.onFault();
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 请求进度
			if (onHttpResultListener != null) {
				onHttpResultListener.onProgress(values[0], values[1]);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the listener hears
		 * onFault in place of a result.
		 */
		@Override
		protected void onCancelled() {
			// 取消请求
			if (onHttpResultListener != null) {
				onHttpResultListener.onFault();
			}
			super.onCancelled();
		}

	}

	private class GetInfoRequest extends AsyncTask<String, Integer, Boolean> {

		private String resultObject;
		/**
		 * A final copy means doInBackground, which runs on a worker thread, never reads the shared
		 * field that a later call may change.
		 */
		private final METHOD method = requestMethod;

		@Override
		protected void onPreExecute() {
			// 开始请求
			if (onHttpResultListener != null) {
				onHttpResultListener.onStart();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params含义：
			// params[0] = 请求地址, params[1] = 请求参数(可选)

			String urlstr = params[0];
			// Example: GET with "<url>" and params "x=1" requests "<url>?x=1"; POST leaves the URL
			// as given and sends params as the body.
			if (method == METHOD.GET && params.length > 1 && params[1] != null) {
				urlstr = params[0] + "?" + params[1];
			}

			boolean success = true;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlstr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.setDoInput(true);
				if (method == METHOD.POST) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");

					// The body is written with PrintWriter in the platform default charset, and no
					// content type is set in this method.
					if (params.length > 1 && params[1] != null) {
						OutputStream os = connection.getOutputStream();
						PrintWriter pw = new PrintWriter(os);

						pw.write(params[1]);
						pw.flush();

						pw.close();
					}

				} else {
					connection.setRequestMethod("GET");
				}

				// 开始下载
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// getContentLength gives -1 when the server sends no length, so listeners can
					// receive total = -1.
					int total = connection.getContentLength();
					int progress = 0;

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
					byte[] buffer = new byte[1024];
					int length = -1;

					// A read of 0 or -1 ends the loop. progress is the running byte count: reads
					// of 1024 and then 300 publish (1024, total) and then (1324, total).
					while (true) {
						length = bis.read(buffer);
						if (length > 0) {
							bos.write(buffer, 0, length);
						} else {
							break;
						}

						progress += length;

						publishProgress(progress, total);
					}

					bis.close();

					bos.flush();
					bos.close();
					connection.disconnect();

					// The bytes are decoded with the platform default charset, whatever charset
					// the response declares.
					resultObject = new String(bos.toByteArray());

					LogUtil.i(TAG, "\ufffd\ufffd\u05b7:" + urlstr + "|\ufffd\ufffd\ufffd: " + resultObject);
				} else {
					// 响应码不是200
					success = false;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} finally {
				// Disconnects on every path, including failures that skip the disconnect inside
				// the try.
				if (connection != null) {
					connection.disconnect();
				}
			}

			return success;
		}

		/**
		 * Results are routed the same way as in the image task: onComplete only for a successful
		 * run with a body string, onFault otherwise.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// 返回结果
			if (result) {
				// 返回成功
				if (onHttpResultListener != null && resultObject != null) {
					onHttpResultListener.onComplete(resultObject);
				} else {
					// 没有结果
					if (onHttpResultListener != null) {
						onHttpResultListener.onFault();
					}
				}
			} else {
				// 返回失败
				if (onHttpResultListener != null) {
					onHttpResultListener.onFault();
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 请求进度
			if (onHttpResultListener != null) {
				onHttpResultListener.onProgress(values[0], values[1]);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Cancelling the task skips onPostExecute, so the listener hears onFault here and never
		 * gets onComplete.
		 */
		@Override
		protected void onCancelled() {
			// 取消请求
			if (onHttpResultListener != null) {
				onHttpResultListener.onFault();
			}
			super.onCancelled();
		}

	}
}
