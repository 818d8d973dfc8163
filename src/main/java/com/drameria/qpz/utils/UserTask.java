package com.drameria.qpz.utils;

import android.os.AsyncTask;

/**
 * Background task for the views' downloads: execute, cancel, isCancelled, doInBackground and
 * onPostExecute behave as AsyncTask's do.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
