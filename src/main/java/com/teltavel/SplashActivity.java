/*
 * Shows the splash layout, then after a 2000 ms delay starts MainActivity and finishes itself so
 * it is not left on the back stack.
 */
package com.teltavel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	/**
	 * The empty body makes the back key do nothing, so the splash cannot be left before the
	 * delayed start runs.
	 */
	@Override
	public void onBackPressed() {
		// back is disabled on the splash screen
	}
	Activity act;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		act=this;
		start_splash();
	}
	protected void start_splash() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent in = new Intent();
				in.setClass(act, MainActivity.class);
				startActivity(in);
				act.finish();
			}
		};
		// The Handler is created on the main thread, so the runnable runs there after the delay in
		// milliseconds.
		new Handler().postDelayed(r, 2000);
	}
}
