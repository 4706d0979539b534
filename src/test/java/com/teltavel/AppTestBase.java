package com.teltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavel.stubs.StoreServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the server stand-in, points the app at it, and runs the app's AsyncTasks on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StoreServer server;
	protected PausedExecutorService tasks;

	@Before
	public void startServer() throws Exception {
		server = new StoreServer();
		TeltavelConstants.baseUrl = server.baseUrl();
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs queued tasks and the main looper until the chain of tasks ends. */
	protected void settle() {
		for (int i = 0; i < 100; i++) {
			int ran = tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (ran == 0 && !tasks.hasQueuedTasks())
				return;
		}
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T act = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return act;
	}

	/** Opens the activity that `from` started last, as the app would, and checks its class. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return launch(cls, next);
	}

	protected MainActivity main() {
		return launch(MainActivity.class, new Intent());
	}

	/** The main screen with the seeded user logged in. */
	protected MainActivity loggedIn() {
		TeltavelConfigs.saveLogin(RuntimeEnvironment.getApplication(), 7, "reader@example.com", "secret");
		return main();
	}

	/** Opens comic `title` from its sub-category list, as a user would. */
	protected FirstPageActivity details(String category, String subCategory, String title) {
		MainActivity main = main();
		View content = main.findViewById(R.id.mainScreenElements);
		click(main.findViewById(R.id.mainCatBarItems), category);
		click(content, subCategory);
		((View) find(content, title).getParent().getParent()).performClick();
		return follow(main, FirstPageActivity.class);
	}

	/** The first visible view below root whose text is `text`, clicked. */
	protected void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
		settle();
	}

	protected static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the visible TextViews below v, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
