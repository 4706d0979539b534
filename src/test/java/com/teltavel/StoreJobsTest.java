/*
 * Robolectric tests of the store's browsing screens. They cover the start from the splash screen,
 * failure when the server is down, categories and sub-categories, the free list, search, a comic's
 * details and about page, and page preview with fling. Each test launches screens through
 * AppTestBase, taps views by their text, runs the queued network tasks with settle, and compares
 * the visible texts with the server's seeded catalogue. fling is static so LibraryJobsTest can
 * turn pages with the same gesture.
 */
package com.teltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreJobsTest extends AppTestBase {

	@Test
	public void startShowsToolbarAndHomeRows() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
		// The splash starts the main screen after a delay, so the looper idles two seconds before
		// the test checks that it finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class);
		assertNotNull(main.findViewById(R.id.drawer_layout));
		assertNotNull(main.findViewById(R.id.llMenuHolder));
		assertEquals(Arrays.asList("Home", "Superheroes", "Fantasy", "Humor", "Free"), texts(main.findViewById(R.id.mainCatBarItems)));
		assertEquals(Arrays.asList("Freshly added", "Editors pick", "Free", "Best Sellers"), texts(main.findViewById(R.id.mainScreenElements)));
		LinearLayout firstRow = main.findViewById(R.id.llHomeRowItems);
		// The first home row shows four comics.
		assertEquals(4, firstRow.getChildCount());
	}

	@Test
	public void startWithoutTheServerShowsTheErrorAlert() {
		// The server is stopped before launch, so the home request fails and the main screen shows
		// the connection alert with an empty toolbar.
		server.stop();
		MainActivity main = main();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Sorry, something went wrong! Please check your internet connection!", shadowOf(alert).getMessage().toString());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.mainCatBarItems)).getChildCount());
		// back from another screen with no toolbar to highlight
		main.findViewById(R.id.btnSearch).performClick();
		// The search screen's cancelled result reaches a main screen with no toolbar items. The
		// test expects it to stay open.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void browseCategoryThenSubCategoryAndBack() {
		MainActivity main = main();
		View content = main.findViewById(R.id.mainScreenElements);
		click(main.findViewById(R.id.mainCatBarItems), "Superheroes");
		assertEquals(Arrays.asList("Classic heroes", "New heroes"), texts(content));
		click(content, "Classic heroes");
		assertEquals("Classic heroes", ((TextView) main.findViewById(R.id.tvSubCatTitle)).getText().toString());
		List<String> shown = texts(content);
		assertTrue(shown.containsAll(Arrays.asList("Captain Comet #1", "Captain Comet #2", "Captain Comet #3", "2.99", "AGE: 12+")));
		// The back button returns to the category's sub-category list and hides the sub-category
		// bar.
		main.findViewById(R.id.btnSubCatBack).performClick();
		settle();
		assertEquals(Arrays.asList("Classic heroes", "New heroes"), texts(content));
		assertEquals(View.GONE, main.findViewById(R.id.subCatBar).getVisibility());
	}

	@Test
	public void emptySubCategorySaysSo() {
		MainActivity main = main();
		View content = main.findViewById(R.id.mainScreenElements);
		click(main.findViewById(R.id.mainCatBarItems), "Fantasy");
		click(content, "Empty shelf");
		// A sub-category without comics shows a single message instead of rows.
		assertEquals(Arrays.asList("There is no item in this category"), texts(content));
	}

	@Test
	public void freeListsTheFreeComics() {
		MainActivity main = main();
		click(main.findViewById(R.id.mainCatBarItems), "Free");
		List<String> shown = texts(main.findViewById(R.id.mainScreenElements));
		assertTrue(shown.containsAll(Arrays.asList("Dragon Tales", "Laugh Lines")));
		// Each of the two free comics shows the FREE label instead of a price.
		assertEquals(2, shown.stream().filter("FREE"::equals).count());
		assertFalse(shown.contains("Captain Comet #1"));
	}

	@Test
	public void searchFindsMatchesAndSaysWhenNone() {
		MainActivity main = main();
		main.findViewById(R.id.btnSearch).performClick();
		SearchActivity search = follow(main, SearchActivity.class);
		EditText text = search.findViewById(R.id.etSearch);
		View results = search.findViewById(R.id.searchScreenElements);
		View send = search.findViewById(R.id.btnSearchSend);

		send.performClick();
		// An empty query sends no request; a toast asks for at least one character.
		assertEquals(search.getString(R.string.minimum_1_char_to_search), ShadowToast.getTextOfLatestToast());

		text.setText("captain");
		send.performClick();
		settle();
		List<String> shown = texts(results);
		assertTrue(shown.containsAll(Arrays.asList("Captain Comet #1", "Captain Comet #2", "Captain Comet #3")));
		assertFalse(shown.contains("Night Owl"));

		// the last match has no age rating
		text.setText("lighthouse");
		send.performClick();
		settle();
		// A match without an age rating still shows the label, followed by an empty value.
		assertTrue(texts(results).containsAll(Arrays.asList("Quiet Harbour", "AGE: ")));

		text.setText("zebra");
		send.performClick();
		settle();
		// No match shows a single message that quotes the query.
		assertEquals(Arrays.asList("Not found like \"zebra\""), texts(results));
	}

	@Test
	public void detailsShowTheComicAndItsOtherIssues() {
		FirstPageActivity page = details("Superheroes", "Classic heroes", "Captain Comet #2");
		List<String> shown = texts(page.getWindow().getDecorView());
		assertTrue(shown.containsAll(Arrays.asList("Captain Comet #2", "Superheroes", "Volume One", "The Orbit", "Other issues",
				"The Captain meets the Moon Raiders over the old harbour.", page.getString(R.string.you_must_logged_in))));
		// a sale price replaces the list price
		assertTrue(shown.contains(" USD 1.99 $"));
		// Two other issues of the series are listed under the comic.
		assertEquals(2, ((LinearLayout) page.findViewById(R.id.llOtherIssuesContainer)).getChildCount());
		// no previews: tapping the cover opens nothing
		page.findViewById(R.id.ivFirstPageTumb).performClick();
		// This comic has no preview pages, so tapping the cover starts no activity.
		assertNull(shadowOf(page).getNextStartedActivity());

		// a comic without an age rating, listed last in its sub-category
		shown = texts(details("Humor", "One-shots", "Quiet Harbour").getWindow().getDecorView());
		assertTrue(shown.containsAll(Arrays.asList("Quiet Harbour", "Humor", "Single", "One Night", " USD 4.99 $")));

		// the server goes away after the comic came: its other issues stay hidden
		page = Robolectric.buildActivity(FirstPageActivity.class, new Intent().putExtra("itemid", "102")).setup().get();
		// runNext loads only the comic, and idle shows it. Then the server stops before the other
		// issues are requested.
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		settle();
		assertEquals(0, ((LinearLayout) page.findViewById(R.id.llOtherIssuesContainer)).getChildCount());
		// and no comic comes at all
		launch(FirstPageActivity.class, new Intent().putExtra("itemid", "102"));
		assertEquals("Sorry, something went wrong! Please check your internet connection!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aboutListsTheComicsFacts() {
		FirstPageActivity page = details("Fantasy", "Dragons", "Dragon Tales");
		assertTrue(texts(page.findViewById(R.id.tvFirstPagePrice)).contains("FREE"));
		page.findViewById(R.id.ivFirstPageAbout).performClick();
		AboutPageActivity about = follow(page, AboutPageActivity.class);
		List<String> shown = texts(about.getWindow().getDecorView());
		// The about page pairs each fact with its label, for example a page count of 2 and an age
		// rating of 6+.
		assertTrue(shown.containsAll(Arrays.asList("About - Dragon Tales", "Publisher:", "Scale House", "Writers:", "Gus Pen",
				"Page count:", "2", "Age rating:", "6+")));
	}

	@Test
	public void previewShowsPagesAndFlingTurnsThem() {
		FirstPageActivity page = details("Superheroes", "Classic heroes", "Captain Comet #1");
		page.findViewById(R.id.ivFirstPageTumb).performClick();
		PreViewerActivity preview = follow(page, PreViewerActivity.class);
		// The comic has two preview pages.
		assertEquals(2, preview.ivPages.size());
		View pages = preview.findViewById(R.id.rlViewContainer);
		fling(pages, 300, 20);
		assertEquals(1, preview.actPage);
		fling(pages, 300, 20);
		// Swiping forward on the last page stays at index 1; the index never passes the end.
		assertEquals(1, preview.actPage);
		fling(pages, 20, 300);
		assertEquals(0, preview.actPage);

		preview.findViewById(R.id.btnViewPageDirection).performClick();
		assertEquals(-1, TeltavelConfigs.getDirection(preview));
		// With the direction flipped to -1, a swipe from left to right moves forward from index 0
		// to index 1.
		fling(pages, 20, 300);
		assertEquals(1, preview.actPage);
	}

	/** A quick horizontal swipe from x `from` to x `to`. */
	static void fling(View v, float from, float to) {
		// Down, one move at the midpoint and up, all within 20 ms, so the swipe is fast enough to
		// count as a fling. All three events share the down time t, which makes them one gesture.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
