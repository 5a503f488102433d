// Stand-in for the CNZZ analytics SDK, an outside service: it records each call in the log and reports nothing.
package com.cnzz.mobile.android.sdk;

import android.content.Context;
import android.util.Log;

public class MobileProbe {
	public static void onResume(Context context) {
		Log.i("MobileProbe", "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i("MobileProbe", "onPause " + context.getClass().getName());
	}
}
