/*
 * Base for tests that run the app under Robolectric against the local StoreServer. Before each
 * test it grants the phone-state permission, starts the server and makes the cache and thumbnail
 * folders. After each test it resets the server, drops the static catalogue and deletes the app's
 * folders. The helpers move time forward by alternating main-looper idling with real sleeps, since
 * the app's worker threads run in real time, and they search view trees by type or by text.
 */
package com.alnevio.ucancool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.other.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric with the store stand-in serving, and cleans the files it causes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		StoreServer.start();
		// the folders the splash creates (MainActivity.createFiles)
		new File("/data/data/com.alnevio.ucancool/.cache").mkdirs();
		new File(AppConfig.SDCARD_THUMB).mkdirs();
	}

	@After
	public void cleanFiles() {
		StoreServer.reset();
		// IndexActivity keeps its catalogue in a static field, so without this line a later test
		// would reuse this test's data.
		IndexActivity.jsonBookData = null;
		FileUtils.deleteQuietly(new File("/data/data/com.alnevio.ucancool"));
		FileUtils.deleteQuietly(new File(AppConfig.SDCARD_PATH));
	}

	/** Opens the index as the splash does and waits for the catalogue's covers. */
	protected static IndexActivity index() throws Exception {
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// The catalogue loads on a worker thread; once a known title is on screen, the grid has
		// been filled.
		settleUntil(() -> findText(activity.getWindow().getDecorView(), "2011 Summer") != null);
		return activity;
	}

	/** The cover of the book named name in the index's grid. */
	protected static ImageView cover(IndexActivity activity, String name) {
		// The title's parent is taken as the book's cell, and its cover is the one long-clickable
		// image in it.
		View cell = (View) findText(activity.getWindow().getDecorView(), name).getParent();
		for (ImageView img : findAll(cell, ImageView.class)) {
			if (img.isLongClickable()) {
				return img;
			}
		}
		return null;
	}

	/** Runs the main looper and lets the app's threads work for about ms milliseconds. */
	protected static void settle(long ms) throws InterruptedException {
		// Each 20 ms step runs the main looper's posted work and then sleeps so that worker
		// threads advance; ms is rounded up to a multiple of 20.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** How long, in ms, a wait that ends as soon as its condition holds may take. */
	private static final long WAIT = 15000;

	/** Settles until condition holds, for at most about WAIT milliseconds. */
	protected static void settleUntil(Condition condition) throws Exception {
		// The condition is checked before each step, so one that already holds returns at once.
		// Reaching WAIT returns without failing, which leaves the check to the test's assertions.
		for (long t = 0; t < WAIT && !condition.holds(); t += 50) {
			settle(50);
		}
	}

	/** Waits until activity has started another one, and returns its intent (or null). */
	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		// Polls Robolectric's record of started activities after each step.
		for (long t = 0; t < WAIT; t += 50) {
			settle(50);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		// Climbs the superclasses until one declares name. Past Object, getSuperclass returns null
		// and the next lookup throws NullPointerException.
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	protected static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Walks depth-first, parent before children, so find returns the outermost match.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	protected static <T extends View> T find(View view, Class<T> type) {
		List<T> found = findAll(view, type);
		return found.isEmpty() ? null : found.get(0);
	}

	protected static TextView findText(View view, String text) {
		for (TextView txt : findAll(view, TextView.class)) {
			// Matches the whole text exactly; the first match in tree order wins.
			if (txt.getText().toString().equals(text)) {
				return txt;
			}
		}
		return null;
	}
}
