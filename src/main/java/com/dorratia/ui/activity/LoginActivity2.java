/*
 * Loads the sign-in URL in a WebView with JavaScript on, and listens as an Observer to the
 * CustomWebViewClient it creates. The page's script reaches that client through the interface
 * registered as HtmlViewer. The client then notifies this activity, and update opens MainActivity.
 */
package com.dorratia.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.network.CustomWebViewClient;

import java.util.Observable;
import java.util.Observer;

/**
 * The sign-in screen: the library's sign-in page in a WebView. CustomWebViewClient hands every
 * loaded page to its HtmlViewer interface, which stores the key and reports code 0.
 */
public class LoginActivity2 extends SherlockActivity implements Observer {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);

		CustomWebViewClient client = new CustomWebViewClient();
		client.setObserver(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(client);
		// The inner interface is bound to this client instance, and the page's script calls it as
		// window.HtmlViewer.
		webView.addJavascriptInterface(client.new CustomJavaScriptInterface(this), "HtmlViewer");
		webView.loadUrl(DorraTiaApp.URL_LOGIN);
	}

	/**
	 * Code 0: a sign-in answer was parsed and stored, so the loans screen takes over.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Any other code, or null, leaves the sign-in page open for another try.
		if (Integer.valueOf(0).equals(data)) {
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			// Finishing removes the sign-in screen, so Back from the loans screen does not return
			// to it.
			finish();
		}
	}
}
