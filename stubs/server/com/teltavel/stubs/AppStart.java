/*
 * The start command's runner (see README): starts the server stand-in, points the app at it,
 * launches SplashActivity under Robolectric and prints what the main screen shows.
 * Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.teltavel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavel.R;
import com.teltavel.SplashActivity;
import com.teltavel.TeltavelConstants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StoreServer server = new StoreServer();
		TeltavelConstants.baseUrl = server.baseUrl();
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		System.out.println("Server stand-in at " + server.baseUrl());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(started, next).setup().get();
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started: " + main.getClass().getSimpleName());
		System.out.println("Toolbar: " + texts(main.findViewById(R.id.mainCatBarItems), ""));
		ViewGroup rows = main.findViewById(R.id.mainScreenElements);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = rows.getChildAt(i).findViewById(R.id.etListItem);
			ViewGroup covers = rows.getChildAt(i).findViewById(R.id.llHomeRowItems);
			System.out.println("Home row: " + title.getText() + " (" + (covers == null ? 0 : covers.getChildCount()) + " covers)");
		}
		server.stop();
	}

	static String texts(View v, String sep) {
		if (v instanceof TextView)
			return sep + ((TextView) v).getText();
		StringBuilder out = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.append(texts(((ViewGroup) v).getChildAt(i), out.length() == 0 ? "" : " | "));
		return out.toString();
	}
}
