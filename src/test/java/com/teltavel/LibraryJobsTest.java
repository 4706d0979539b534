/*
 * Robolectric tests of the seeded user's library. They cover getting and buying comics, listing My
 * Books, downloading a book's pages, deleting, reading in the viewer and starting offline. Each
 * test drives the screens through AppTestBase helpers, then checks both the views and the local
 * TeltavelDataSource database, keyed by user id 7 and an item id such as "101". The download tests
 * steer failures through the server: changePassword makes it refuse the seeded password, failOnce
 * fails chosen paths once, and stop removes it altogether. runNext runs only the first queued task
 * so a failure can be placed between steps. fling and touch feed synthetic gestures to the viewer.
 */
package com.teltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sqllite.TeltavelDataSource;

public class LibraryJobsTest extends AppTestBase {

	/**
	 * Logs in, then opens My Books from the main screen's button.
	 */
	MyBooksActivity myBooks() {
		MainActivity main = loggedIn();
		main.findViewById(R.id.btnMyBooks).performClick();
		return follow(main, MyBooksActivity.class);
	}

	/** The row of My Books that shows `title`. */
	static View row(MyBooksActivity books, String title) {
		// find returns the text view that shows the title. The loop climbs its parents until it
		// reaches a direct child of the container, which is the whole row.
		View v = find(books.findViewById(R.id.llMyBooksContainer), title);
		assertNotNull("My Books shows no " + title, v);
		while (((View) v.getParent()).getId() != R.id.llMyBooksContainer)
			v = (View) v.getParent();
		return v;
	}

	static boolean shows(View row, int id) {
		// The row must contain a view with this id; a missing one ends in a NullPointerException.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	View download(MyBooksActivity books, String title) {
		View row = row(books, title);
		// settle runs the whole chain of download tasks, so the row is in its final state when it
		// is returned.
		row.findViewById(R.id.btnMyDownload).performClick();
		settle();
		return row;
	}

	/** Gets the free Dragon Tales from its page; the app then opens My Books. */
	MyBooksActivity getFreeComic() {
		// The main screen from loggedIn is discarded. The call only stores the login, and details
		// launches its own main screen.
		loggedIn();
		FirstPageActivity page = details("Fantasy", "Dragons", "Dragon Tales");
		View get = page.findViewById(R.id.btnFirstPageGet);
		// The first text inside the button is its label, which tells get, buy and read apart.
		assertEquals(page.getString(R.string.get_this_book), texts(get).get(0));
		get.performClick();
		settle();
		// Getting a free comic closes its page and starts My Books.
		assertTrue(page.isFinishing());
		return follow(page, MyBooksActivity.class);
	}

	@Test
	public void getFreeComicStoresItAndOpensMyBooks() {
		MyBooksActivity books = getFreeComic();
		// A comic the user owns but has not opened is stored with last page 0. A comic that is not
		// stored reads -1, as the buy test shows.
		assertEquals(0, new TeltavelDataSource(books).getLastPage(7, "104"));
		List<String> shown = texts(books.findViewById(R.id.llMyBooksContainer));
		// The list holds the comic the user already owned alongside the one just got.
		assertTrue(shown.containsAll(Arrays.asList("Captain Comet #1", "Dragon Tales")));
	}

	@Test
	public void buyOnlyAddsTheComicAfterThePaymentSucceeds() throws Exception {
		loggedIn();
		FirstPageActivity page = details("Superheroes", "New heroes", "Night Owl");
		View buy = page.findViewById(R.id.btnFirstPageGet);
		assertEquals(page.getString(R.string.buy_book), texts(buy).get(0));
		buy.performClick();
		// The intent is kept so the payment screen's result can be handed back, and so the same
		// payment screen can be relaunched later.
		Intent toPay = shadowOf(page).peekNextStartedActivityForResult().intent;
		PaypalWebViewActivity pay = follow(page, PaypalWebViewActivity.class);
		WebView web = pay.findViewById(R.id.paypallWebView);
		String orderUrl = shadowOf(web).getLastLoadedUrl();
		// The payment page loads the server's order-start address with the item id 105 as its
		// first parameter.
		assertTrue(orderUrl.startsWith(TeltavelConstants.baseUrl + "sitecore/php_main/mob_orderstart.php?param1=105&"));
		try (InputStream in = new URL(orderUrl).openStream()) {
			// Before payment, the server reports the order as unpaid.
			assertTrue(new String(in.readAllBytes()).contains("not paid"));
		}

		// no payment: back to the comic, nothing added
		pay.findViewById(R.id.btnPayPallBack).performClick();
		// The back button gives the payment screen a result code, which is handed to the comic
		// page as the app would do it.
		shadowOf(page).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
		settle();
		// Without a payment, the comic page opens nothing and stores nothing.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(-1, new TeltavelDataSource(page).getLastPage(7, "105"));

		// the payment page reports success
		pay = launch(PaypalWebViewActivity.class, toPay);
		web = pay.findViewById(R.id.paypallWebView);
		// Reports to the web view client that a page whose address ends in ordersuccess has
		// loaded. The payment screen takes that as a paid order and finishes with result code 1.
		shadowOf(web).getWebViewClient().onPageFinished(web, TeltavelConstants.baseUrl + "ordersuccess");
		assertTrue(pay.isFinishing());
		assertEquals(1, shadowOf(pay).getResultCode());
		shadowOf(page).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
		settle();
		// Only after the success result is the comic stored with last page 0, and My Books opened.
		assertEquals(0, new TeltavelDataSource(page).getLastPage(7, "105"));
		MyBooksActivity books = follow(page, MyBooksActivity.class);
		assertTrue(texts(books.findViewById(R.id.llMyBooksContainer)).contains("Night Owl"));
	}

	/** Changes the seeded user's password on the server, as another device would. */
	static void changePassword(String old, String fresh) throws Exception {
		// Calls the server's change-password address directly, with each value URL-encoded.
		// Opening and closing the stream is enough to send the request.
		new URL(TeltavelConstants.baseUrl + "sitecore/php_main/mob_change_pass.php?logon_name=reader@example.com&old_pass="
				+ Uri.encode(old) + "&new_pass=" + Uri.encode(fresh) + "&confirm_pass=" + Uri.encode(fresh)).openStream().close();
	}

	@Test
	public void myBooksListsTheServersBooksOrSaysThereAreNone() throws Exception {
		View row = row(myBooks(), "Captain Comet #1");
		assertTrue(shows(row, R.id.btnMyDownload));
		// A book not yet downloaded offers Download but not Read.
		assertFalse(shows(row, R.id.btnMyRead));

		// a password with characters that a URL gives a meaning to
		changePassword("secret", "s&cret+1");
		TeltavelConfigs.saveLogin(RuntimeEnvironment.getApplication(), 7, "reader@example.com", "s&cret+1");
		// With & and + in the password, the list and the download still succeed, so the app must
		// encode the password when it builds its requests.
		assertTrue(shows(download(launch(MyBooksActivity.class, new Intent()), "Captain Comet #1"), R.id.btnMyRead));

		TeltavelConfigs.saveLogout(RuntimeEnvironment.getApplication());
		MyBooksActivity none = launch(MyBooksActivity.class, new Intent());
		// After logout, the list shows only the message that there are no items.
		assertEquals(Arrays.asList("There is no item in mybooks"), texts(none.findViewById(R.id.llMyBooksContainer)));
	}

	@Test
	public void myBooksShowsTheDownloadedBooksWhenTheServerFails() throws Exception {
		download(myBooks(), "Captain Comet #1");
		// the server answers nothing for this password
		changePassword("secret", "other");
		// With the password the server rejects, the list falls back to the downloaded books in the
		// database.
		assertTrue(shows(row(launch(MyBooksActivity.class, new Intent()), "Captain Comet #1"), R.id.btnMyRead));
		// no server at all
		server.stop();
		// The same fallback applies when the server cannot be reached at all.
		assertTrue(shows(row(launch(MyBooksActivity.class, new Intent()), "Captain Comet #1"), R.id.btnMyRead));
	}

	@Test
	public void downloadStoresTheBookAndItsPages() {
		MyBooksActivity books = myBooks();
		View row = download(books, "Captain Comet #1");
		assertTrue(shows(row, R.id.btnMyRead));
		assertTrue(shows(row, R.id.btnMyDelete));
		assertFalse(shows(row, R.id.btnMyDownload));
		assertFalse(shows(row, R.id.pgMyProgress));
		// The progress bar is hidden but keeps its last value, 4.
		assertEquals(4, ((ProgressBar) row.findViewById(R.id.pgMyProgress)).getProgress());
		TeltavelDataSource db = new TeltavelDataSource(books);
		assertTrue(db.bookIsDownloaded(7, "101"));
		assertTrue(db.getBookXML(7, "101").contains("<page number=\"3\" filename=\"p3.png\">"));
		// The book's XML names three pages, and one stored row exists for each.
		assertEquals(3, db.loadPagesToArrayString(7, "101").size());
		// Page 1 decodes from the database with the colour of the page file the server serves.
		assertEquals(Color.parseColor("#90CAF9"), db.loadPagesToArray(7, "101", 1).getPixel(20, 20));
		assertNotNull(db.getBookByOrderId("101", 7).mp_data);
	}

	@Test
	public void downloadFetchesAFailedPageAgain() {
		MyBooksActivity books = myBooks();
		// Each listed path fails the first time it is requested. Pages 1 and 2 must still hold
		// their right images, so the download must request them again.
		server.failOnce.addAll(Arrays.asList("/items/101/pages/p2.png", "/items/101/pages/p3.png"));
		download(books, "Captain Comet #1");
		TeltavelDataSource db = new TeltavelDataSource(books);
		assertEquals(Color.parseColor("#90CAF9"), db.loadPagesToArray(7, "101", 1).getPixel(20, 20));
		assertEquals(Color.parseColor("#A5D6A7"), db.loadPagesToArray(7, "101", 2).getPixel(20, 20));
	}

	@Test
	public void downloadThatTheServerRefusesShowsTheError() throws Exception {
		MyBooksActivity books = myBooks();
		View row = row(books, "Captain Comet #1");
		// the password is changed on another device: the server no longer hands the book to this one
		changePassword("secret", "other");
		row.findViewById(R.id.btnMyDownload).performClick();
		settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, there is a problem with tis book", shadowOf(alert).getMessage().toString());
		assertTrue(shows(row, R.id.btnMyDownload));
		assertFalse(shows(row, R.id.pgMyProgress));
		// The flag is cleared again, so another download can start.
		assertFalse(TeltavelConstants.downloadIsInProgress);
		// A refused download leaves nothing stored for the book.
		assertFalse(new TeltavelDataSource(books).bookIsDownloaded(7, "101"));
	}

	@Test
	public void downloadCutOffByTheNetworkShowsTheError() {
		MyBooksActivity books = myBooks();
		View row = row(books, "Captain Comet #1");
		// the connection drops after the list of files came
		row.findViewById(R.id.btnMyDownload).performClick();
		// runNext runs only the first task, which fetches the list of files, and idle delivers its
		// result. The server then stops before the page downloads run.
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		settle();
		// A failure during the page downloads gives a different message than a failure at the list
		// stage.
		assertEquals("Sorry, the download is unsuccessfull!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(shows(row, R.id.btnMyDownload));
		assertFalse(TeltavelConstants.downloadIsInProgress);
		// and the list of files can't come either
		row.findViewById(R.id.btnMyDownload).performClick();
		settle();
		// With no server, the list of files cannot be fetched, which gives the list-stage message.
		assertEquals("Sorry, there is a problem with tis book", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(shows(row, R.id.btnMyDownload));
		assertFalse(TeltavelConstants.downloadIsInProgress);
	}

	@Test
	public void deleteRemovesTheBooksRows() {
		MyBooksActivity books = myBooks();
		download(books, "Captain Comet #1");
		row(books, "Captain Comet #1").findViewById(R.id.btnMyDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to remove this comics from the device?", shadowOf(confirm).getMessage().toString());
		// Delete first asks for confirmation, and only the positive button removes anything.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		TeltavelDataSource db = new TeltavelDataSource(books);
		// The book's entry and all its pages are gone from the database, and the row offers
		// Download again.
		assertTrue(db.getMyBooksList(7).isEmpty());
		assertEquals(0, db.loadPagesToArrayString(7, "101").size());
		assertTrue(shows(row(books, "Captain Comet #1"), R.id.btnMyDownload));
	}

	/** Downloads Captain Comet #1 in My Books and opens it with Read. */
	ViewerActivity reader() {
		MyBooksActivity books = myBooks();
		// Read appears only after the download, so the download must finish first.
		download(books, "Captain Comet #1").findViewById(R.id.btnMyRead).performClick();
		return follow(books, ViewerActivity.class);
	}

	@Test
	public void readShowsStoredPagesTurnsAndZoomsToPanels() {
		ViewerActivity viewer = reader();
		ViewGroup pages = viewer.findViewById(R.id.rlViewContainer);
		assertEquals(Color.parseColor("#EF9A9A"), shown(pages).getPixel(20, 20));

		// A swipe from right to left turns to the next page, and the viewer saves that page as the
		// last one read.
		StoreJobsTest.fling(pages, 300, 20);
		assertEquals(1, viewer.actPage);
		assertEquals(Color.parseColor("#90CAF9"), shown(pages).getPixel(20, 20));
		TeltavelDataSource db = new TeltavelDataSource(viewer);
		assertEquals(1, db.getLastPage(7, "101"));

		// a double tap while the page turns back
		long t = SystemClock.uptimeMillis();
		// A drag from left to right starts turning back. runOneTask starts the turn without
		// letting it finish.
		touch(pages, t, t, MotionEvent.ACTION_DOWN, 20);
		touch(pages, t, t + 10, MotionEvent.ACTION_MOVE, 160);
		touch(pages, t, t + 20, MotionEvent.ACTION_UP, 300);
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Two quick taps during the turn would form a double tap. The viewer must stay out of
		// slide mode.
		touch(pages, t + 100, t + 100, MotionEvent.ACTION_DOWN, 160);
		touch(pages, t + 100, t + 150, MotionEvent.ACTION_UP, 160);
		touch(pages, t + 200, t + 200, MotionEvent.ACTION_DOWN, 160);
		touch(pages, t + 200, t + 250, MotionEvent.ACTION_UP, 160);
		assertFalse(viewer.slidemode);
		// Lets the turn back finish, and the swipe then returns to page index 1.
		shadowOf(Looper.getMainLooper()).idle();
		StoreJobsTest.fling(pages, 300, 20);

		// a tap on the left panel of page 2
		tap(pages, 80, 200);
		// A tap on page index 1 enters slide mode at that page's first panel, index 0.
		assertTrue(viewer.slidemode);
		assertEquals(0, viewer.actSlide);

		viewer.findViewById(R.id.btnViewPageDirection).performClick();
		assertEquals(-1, viewer.direction);
		// The direction button flips the direction to -1 and saves it in TeltavelConfigs, so later
		// screens start with it.
		assertEquals(-1, TeltavelConfigs.getDirection(viewer));

		// reopened, the book starts on the page where it was left
		ViewerActivity again = launch(ViewerActivity.class, new Intent().putExtra("itemid", "101").putExtra("bookid", -1L));
		assertEquals(1, again.actPage);
		assertEquals(-1, again.direction);
	}

	@Test
	public void slideModeStepsThroughPanelsAcrossPagesAndTapLeavesIt() {
		ViewerActivity viewer = reader();
		ViewGroup pages = viewer.findViewById(R.id.rlViewContainer);
		// The tap starts slide mode on page 0 at its first panel.
		tap(pages, 160, 100);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(viewer.actPage, viewer.actSlide));
		StoreJobsTest.fling(pages, 300, 20);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(viewer.actPage, viewer.actSlide));
		// past the page's last panel: the next page's first panel
		StoreJobsTest.fling(pages, 300, 20);
		// Page 0 has two panels, so the second swipe from its last panel moves to page 1's first
		// panel, and page 1 is saved as the last page.
		assertEquals(Arrays.asList(1, 0), Arrays.asList(viewer.actPage, viewer.actSlide));
		assertEquals(1, new TeltavelDataSource(viewer).getLastPage(7, "101"));
		// back before the first panel: the previous page's last panel
		StoreJobsTest.fling(pages, 20, 300);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(viewer.actPage, viewer.actSlide));
		// A tap while in slide mode leaves it.
		tap(pages, 160, 100);
		assertFalse(viewer.slidemode);
	}

	@Test
	public void readerTakesABookWithoutCanvasOrWithAPageWithoutPanels() {
		MyBooksActivity books = myBooks();
		download(books, "Captain Comet #1");
		TeltavelDataSource db = new TeltavelDataSource(books);
		// Rewrites the stored XML without the canvas attribute and with page p2's panels removed.
		// (?s) lets .*? cross newlines, and being lazy it stops at the first closing page tag, so
		// only p2's body goes.
		db.saveBookData(db.getBookIdFromOrderId("101"), db.getBookXML(7, "101").replace(" canvas=\"white\"", "")
				.replaceAll("(?s)(filename=\"p2.png\">).*?(</page>)", "$1$2"));
		ViewerActivity viewer = launch(ViewerActivity.class, new Intent().putExtra("itemid", "101").putExtra("bookid", -1L));
		ViewGroup pages = viewer.findViewById(R.id.rlViewContainer);
		tap(pages, 160, 100);
		StoreJobsTest.fling(pages, 300, 20);
		// Without the canvas attribute, slide mode still steps from panel 0 to panel 1 of page 0.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(viewer.actPage, viewer.actSlide));
		// the next page has no panels: the last panel stays
		StoreJobsTest.fling(pages, 300, 20);
		// The next page has no panels to move to, so the swipe leaves page 0, panel 1 unchanged.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(viewer.actPage, viewer.actSlide));
		StoreJobsTest.fling(pages, 20, 300);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(viewer.actPage, viewer.actSlide));
	}

	@Test
	public void detailsOfADownloadedComicOpenTheReader() {
		download(myBooks(), "Captain Comet #1");
		FirstPageActivity page = details("Superheroes", "Classic heroes", "Captain Comet #1");
		View read = page.findViewById(R.id.btnFirstPageGet);
		assertEquals(page.getString(R.string.read_this_book_btn), texts(read).get(0));
		read.performClick();
		Intent toViewer = shadowOf(page).peekNextStartedActivity();
		// The viewer intent carries the book's database id, which is looked up from the order id.
		assertEquals(new TeltavelDataSource(page).getBookIdFromOrderId("101"), toViewer.getLongExtra("bookid", -1));
		ViewerActivity viewer = follow(page, ViewerActivity.class);
		// The viewer loads all three stored pages.
		assertEquals(3, viewer.navigator.pages.size());
	}

	static void touch(View v, long down, long at, int action, float x) {
		// Each event is at height 200 with no meta state. `down` must match the first event's time
		// for the events to form one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 200, 0));
	}

	static void tap(View v, float x, float y) {
		// Down and up 50 ms apart at one point make a tap. Idling one second lets delayed work the
		// tap posts run before the caller checks anything.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The page bitmap of the newest view in the viewer. */
	static Bitmap shown(ViewGroup pages) {
		// The last child of the container is the newest page view, the one on top.
		ImageView page = (ImageView) pages.getChildAt(pages.getChildCount() - 1);
		return ((BitmapDrawable) page.getDrawable()).getBitmap();
	}

	@Test
	public void offlineStartOpensMyBooksWithDownloadedBooksOnly() {
		MyBooksActivity books = getFreeComic();
		download(books, "Captain Comet #1");
		ConnectivityManager cm = (ConnectivityManager) books.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkAvailable returns false for the screens opened after
		// this.
		shadowOf(cm).setActiveNetworkInfo(null);

		MainActivity main = main();
		// The main screen finishes at once, queues no task, builds no toolbar and shows no alert.
		// It opens My Books instead.
		assertTrue(main.isFinishing());
		assertFalse(tasks.hasQueuedTasks());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.mainCatBarItems)).getChildCount());
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(latest == null || !latest.isShowing());
		MyBooksActivity offline = follow(main, MyBooksActivity.class);
		assertEquals(Arrays.asList("Captain Comet #1"), texts(offline.findViewById(R.id.llMyBooksContainer)).subList(0, 1));
		// Offline, My Books lists only downloaded books. Dragon Tales was got but never
		// downloaded, so it is missing.
		assertFalse(texts(offline.findViewById(R.id.llMyBooksContainer)).contains("Dragon Tales"));
	}
}
