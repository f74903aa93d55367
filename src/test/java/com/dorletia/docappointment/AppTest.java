package com.dorletia.docappointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user would, with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** What a server sends in place of JSON when it fails. */
	static final String ERROR_PAGE = "<html><body>503 Service Unavailable</body></html>";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
	}

	static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Runs the screen that the given one started last, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void clickRow(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	static int rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The last message dialog shown (progress dialogs left aside). */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Waits for the dialog with the given title, the booking server's answer. */
	static void waitForTitle(String expected) {
		waitFor(() -> dialog() != null && dialog().isShowing() && title().equals(expected));
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the booking server's answer to reach the main thread. */
	static void waitFor(BooleanSupplier done) {
		retry(done, AppTest::idle, () -> "no answer in time" + (dialog() == null ? "" : "; last dialog: " + title()));
	}

	/**
	 * Waits until the booking server stand-in, started with the tests, takes connections. It runs
	 * before Robolectric has a main looper, so it does nothing between tries.
	 */
	static void serverUp() {
		retry(() -> {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, () -> {}, () -> "the booking server stand-in is not up");
	}

	/** Tries every 50 ms for up to 30 s, running between after each pause. */
	private static void retry(BooleanSupplier done, Runnable between, Supplier<String> failure) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail(failure.get());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			between.run();
		}
	}

	/** Stores a user as the add screens do; returns its row id. */
	static long addUser(String first, String last, String type, String gender, String dob, String username) {
		UsersDBAdapter udb = new UsersDBAdapter(RuntimeEnvironment.getApplication());
		udb.open();
		long id = udb.createUser(first, last, "", "", first.toLowerCase() + "@example.com", "0400000000", type, gender, dob, username, username.isEmpty() ? "" : "secret");
		udb.close();
		if (type.equals("patient")) {
			prefs().edit().putLong("user_id", id).commit();
		}
		return id;
	}
}
