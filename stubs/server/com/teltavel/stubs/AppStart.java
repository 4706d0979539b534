/*
 * The start command's runner (see README): with the tests' AppTestBase it starts the server stand-in
 * and points the app at it, then launches SplashActivity under Robolectric and prints what the main
 * screen shows.
 * Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.teltavel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavel.AppTestBase;
import com.teltavel.R;
import com.teltavel.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("Server stand-in at " + server.baseUrl());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		System.out.println("Started: " + main.getClass().getSimpleName());
		System.out.println("Toolbar: " + String.join(" | ", texts(main.findViewById(R.id.mainCatBarItems))));
		ViewGroup rows = main.findViewById(R.id.mainScreenElements);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = rows.getChildAt(i).findViewById(R.id.etListItem);
			ViewGroup covers = rows.getChildAt(i).findViewById(R.id.llHomeRowItems);
			System.out.println("Home row: " + title.getText() + " (" + (covers == null ? 0 : covers.getChildCount()) + " covers)");
		}
	}
}
