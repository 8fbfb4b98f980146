/*
 * Drives the real app under Robolectric with native graphics. It points DorraTiaApp at a local
 * server whose port comes from start.port, walks from SplashActivity through LoginActivity2 to
 * MainActivity, and prints each screen's title and visible text. The sign-in step is done by hand:
 * fetch gets and posts the sign-in page with start.user and start.password, and the answer goes to
 * the HtmlViewer interface as the WebView's script would send it. If no activity follows, it
 * prints the page and the stored key and stops.
 */
package com.dorratia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.app.Model;
import com.dorratia.network.CustomWebViewClient;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.activity.SplashActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs the app from its launcher under Robolectric, its host here, against the library
 * server stand-in of stubs/ (see the start script). It does only the host's part: where a WebView
 * would load the sign-in page, post the form and hand the page to HtmlViewer, it does that with
 * the user and password given; the app does the rest. It prints what each screen shows and saves
 * a screenshot of the loans screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Captured when the test object is made, before start replaces System.out, so screen output
	 * still reaches the console.
	 */
	PrintStream screen = System.out;

	@Test
	public void start() throws Exception {
		String server = "http://127.0.0.1:" + System.getProperty("start.port") + "/";
		DorraTiaApp.URL_BASE = server + "alephservice/";
		DorraTiaApp.URL_LOGIN = server + "login";
		// The app's own debug lines would bury the screens.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		// The framework's clock (DateUtils.isToday) starts in 1970 under Robolectric; the app's runs on the wall clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Network calls still run for real, one after the other.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// setup takes the activity through create, start and resume.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		Intent next = null;
		// Waits up to 100 × 50 ms, five seconds, for the splash to start its next activity.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(splash).getNextStartedActivity();
		}

		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class, next).setup().get();
		// setContentView put the WebView straight into the content frame, so it is the first
		// child.
		WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		screen.println("== LoginActivity2: the sign-in page " + url);
		// A GET of the page as it looks before signing in.
		screen.println("   " + text(fetch(url, null)));
		// The values are URL-encoded, so a password containing & or = stays one field.
		String form = "user=" + URLEncoder.encode(System.getProperty("start.user"), "UTF-8") + "&password="
				+ URLEncoder.encode(System.getProperty("start.password"), "UTF-8");
		String page = fetch(url, form);
		screen.println("   (signing in as " + System.getProperty("start.user") + ")");
		((CustomWebViewClient.CustomJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HtmlViewer")).showHTML(page);
		// No started activity means update did not get code 0, so the sign-in was not accepted.
		next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			screen.println("== LoginActivity2: the sign-in page " + url);
			screen.println("   " + text(page));
			screen.println("   stored key: " + Model.getInstance().getSerialKey());
			return;
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs the main-thread work that MainActivity posted while starting, so its lists are
		// filled before printing.
		shadowOf(Looper.getMainLooper()).idle();
		show(main);
		// The target directory must exist; FileOutputStream does not create it.
		screenshot(main, "target/loans-screen.png");
	}

	/**
	 * Prints the action bar title, read from the Sherlock bar when the activity has one, then the
	 * content tree, then the latest dialog if it is still showing.
	 */
	void show(Activity activity) {
		CharSequence title = activity instanceof SherlockFragmentActivity
				? ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle()
				: activity instanceof SherlockActivity ? ((SherlockActivity) activity).getSupportActionBar().getTitle()
				: activity.getTitle();
		screen.println("== " + activity.getClass().getSimpleName() + ": " + title);
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "   ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.println("   dialog:");
			print(dialog.getWindow().getDecorView(), "     ");
		}
	}

	/**
	 * An invisible view hides its whole subtree. AdapterView is tested before ViewGroup, which it
	 * also is, because its rows come from the adapter rather than its children; each row is built
	 * fresh with a null convertView and numbered from 1.
	 */
	void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				screen.println(indent + "row " + (i + 1) + ":");
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.println(indent + ((TextView) view).getText());
		}
	}

	/**
	 * Lays the window out at exactly 480 by 800 pixels, draws it into an ARGB bitmap and writes it
	 * as a PNG, for which the quality of 100 has no effect.
	 */
	void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screen.println("   screenshot: " + path);
	}

	/**
	 * What the WebView would do: a GET, or a POST of the form.
	 */
	public static String fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			// Asking for output turns the request into a POST.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, so a failed page ends the run with an
		// exception.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reduces a page to one line. An input that starts with its name becomes that name in
	 * brackets, so <input name="user" type="text"> gives "[user] "; other inputs become their
	 * value, such as "[Sign in]". Every remaining tag then becomes a space and runs of whitespace
	 * collapse. Inputs are handled first because the generic tag rule would erase them.
	 */
	static String text(String html) {
		return html.replaceAll("<input name=\"(\\w+)\"[^>]*>", "[$1] ").replaceAll("<input[^>]*value=\"([^\"]*)\"[^>]*>", "[$1]")
				.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
	}
}
