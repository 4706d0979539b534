package com.teltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoreJobsTest extends AppTestBase {

	@Test
	public void startShowsToolbarAndHomeRows() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class);
		assertNotNull(main.findViewById(R.id.drawer_layout));
		assertNotNull(main.findViewById(R.id.llMenuHolder));
		assertEquals(Arrays.asList("Home", "Superheroes", "Fantasy", "Humor", "Free"), texts(main.findViewById(R.id.mainCatBarItems)));
		assertEquals(Arrays.asList("Freshly added", "Editors pick", "Free", "Best Sellers"), texts(main.findViewById(R.id.mainScreenElements)));
		LinearLayout firstRow = main.findViewById(R.id.llHomeRowItems);
		assertEquals(4, firstRow.getChildCount());
	}
}
