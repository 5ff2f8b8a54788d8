package com.PriteNo;

import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the exception and hands it on to the handler that
 * was the default before, so a crash still ends the app as it would without this handler.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CustomExceptionHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen installs a new handler; hand on past earlier ones so the exception is logged once.
		if (mDefaultHandler instanceof CustomExceptionHandler)
			mDefaultHandler = ((CustomExceptionHandler) mDefaultHandler).mDefaultHandler;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(getClass().getName(), "Uncaught exception in thread " + thread.getName(), e);
		if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, e);
	}
}
