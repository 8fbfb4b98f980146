/*
 * Checks the path out of SplashActivity and the sign-in flow against the server set up by
 * AppTestCase. afterSplash and signInPage do the host's part, polling for the started activity or
 * posting the form and passing the answer to HtmlViewer. The tests then read which activity was
 * started and what Model stored.
 */
package com.dorratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorratia.app.AppTestCase;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.app.Model;
import com.dorratia.network.CustomWebViewClient;
import com.dorratia.start.AppStart;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.MainActivity;
import com.dorratia.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

	/**
	 * Returns the class name of the first activity the splash starts, or null after five seconds.
	 */
	String afterSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = nextStarted(splash);
		}
		return next;
	}

	@Test
	public void splashLeadsToSignInWithoutKeyAndToLoansWithOne() throws Exception {
		assertEquals(LoginActivity2.class.getName(), afterSplash());
		// Storing a key directly makes the next splash go to the loans screen.
		signIn(ANNA_KEY, ANNA);
		assertEquals(MainActivity.class.getName(), afterSplash());
	}

	@Test
	public void aSplashRecreatedDuringItsDelayLeadsOnOnce() throws Exception {
		// recreate rebuilds the splash while its delay is still running, and the test checks that
		// exactly one activity is started after that.
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup().recreate();
		SplashActivity splash = controller.get();
		for (int i = 0; i < 100 && !splash.isFinishing(); i++)
			Thread.sleep(50);
		assertTrue(splash.isFinishing());
		assertEquals(LoginActivity2.class.getName(), nextStarted(splash));
		// getNextStartedActivity consumes what it returns, so null here means no second start was
		// queued.
		assertNull(nextStarted(splash));
	}

	/**
	 * The host's part of a sign-in: the WebView loads the page, posts the form, and hands the page
	 * it gets to HtmlViewer.
	 */
	void signInPage(LoginActivity2 login, String form) throws Exception {
		WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// Also checks that the WebView loaded the sign-in URL.
		assertEquals(DorraTiaApp.URL_LOGIN, shadowOf(webView).getLastLoadedUrl());
		((CustomWebViewClient.CustomJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HtmlViewer"))
				.showHTML(AppStart.fetch(DorraTiaApp.URL_LOGIN, form));
	}

	@Test
	public void signInStoresKeyAndProfileAndOpensLoans() throws Exception {
		LoginActivity2 login = start(LoginActivity2.class, null);
		// A rejected sign-in stores no key and starts nothing.
		signInPage(login, "user=anna&password=wrong");
		assertNull(nextStarted(login));
		assertNull(Model.getInstance().getSerialKey());

		// A WebView lets the page's script call only annotated methods.
		assertTrue(CustomWebViewClient.CustomJavaScriptInterface.class.getMethod("showHTML", String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		signInPage(login, "user=anna&password=books123");
		assertEquals(ANNA_KEY, Model.getInstance().getSerialKey());
		assertEquals(ANNA, Model.getInstance().getProfile());
		assertEquals(MainActivity.class.getName(), nextStarted(login));
	}
}
