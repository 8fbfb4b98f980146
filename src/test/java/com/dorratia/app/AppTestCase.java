/*
 * Base for the Robolectric tests. Before each test it clears the app's static state, puts the
 * framework clock on wall time, runs AsyncTasks inline and points DorraTiaApp at one shared local
 * server. The helpers start activities, drain the main looper, read the next started activity and
 * work the latest dialog, so tests read as user steps.
 */
package com.dorratia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.activity.SettingsActivity;
import com.dorratia.ui.dialogs.BookDetailDialog;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app as its host does (see the start): the framework clock on the wall clock, network
 * calls run in turn, and DorraTiaApp's URLs on the stand-in server of stubs/, which answers with
 * the patrons of stubs/library.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Profile ids with their serial keys, passed in pairs to signIn.
	 */
	protected static final String ANNA = "PR0001", ANNA_KEY = "K7d9Qm2Lx4Vt8Rb1Nc6Hy3Jw5Fp0Sg2Ue9Ai";
	protected static final String COR = "PR0003", COR_KEY = "Mv3Nb6Vc9Xz2Lk5Jh8Gf1Ds4Ap7Qw0Er3Ty6";
	/**
	 * Static, so one server process serves every test in the JVM.
	 */
	private static String server;

	@Before
	public void host() throws Exception {
		// The app's statics outlive Robolectric's reset between tests.
		Model._instance = null;
		ConfirmationDialogFragment.isShown = false;
		BookDetailDialog.isShown = false;
		MainActivity.mConfirmationMessage = null;
		SettingsActivity.loansNotification = SettingsActivity.requestsNotification = true;
		SettingsActivity.vibration = SettingsActivity.vibrationRequests = false;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Each AsyncTask runs at once on the calling thread, so a test sees its result on the next
		// line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (server == null)
			server = startServer();
		useServer(server);
	}

	/**
	 * The Model as after a restart of the app: made anew, it reads the database.
	 */
	protected static Model restartedModel() {
		// Dropping the singleton forces getInstance to build a new Model.
		Model._instance = null;
		return Model.getInstance();
	}

	/**
	 * A new stand-in server, with the data file's state, on a free loopback port.
	 */
	protected static String startServer() throws Exception {
		int port;
		// Binding port 0 yields a free port, and the socket is closed so the server can take that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the current JDK's java launcher on the single source file, with the port and data
		// file as arguments.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/LibraryServer.java", String.valueOf(port), "stubs/library.txt").redirectErrorStream(true).start();
		// Kills the server when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// readLine blocks until the server's first output line, so tests do not connect before it
		// prints. Because stderr is merged, an error line also ends the wait.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return "http://127.0.0.1:" + port + "/";
	}

	protected static void useServer(String url) {
		DorraTiaApp.URL_BASE = url + "alephservice/";
		DorraTiaApp.URL_LOGIN = url + "login";
	}

	protected static void signIn(String serialKey, String profile) {
		// Stores the key and profile as a successful sign-in would, without any network call.
		Model.getInstance().setSerialKeyAndPofile(serialKey, profile, 0);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		// Drains the tasks posted while the activity started.
		idle();
		return started;
	}

	protected static String nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so two calls see different starts.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog with a message view fits; the result is null when no dialog is
		// showing.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	/**
	 * button is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE; idle then
	 * runs what the click posted.
	 */
	protected static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}
}
