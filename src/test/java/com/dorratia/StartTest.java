package com.dorratia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorratia.app.DorraTiaApp;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashWithoutKeyOpensSignInPage() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadow.getNextStartedActivity();
		}
		assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class, next).setup().get();
		WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(DorraTiaApp.URL_LOGIN, shadowOf(webView).getLastLoadedUrl());
	}
}
