package com.calberel.quickprint.sdk.util;

/**
 * The SDK's background tasks run as Android's AsyncTask under this name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
