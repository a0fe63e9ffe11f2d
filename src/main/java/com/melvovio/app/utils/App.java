package com.melvovio.app.utils;

import android.app.Application;
import android.content.Context;

public class App extends Application {

	/** The app's id on the server */
	public static final String id = "1";

	/** The application context, for helpers that are called without one */
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
