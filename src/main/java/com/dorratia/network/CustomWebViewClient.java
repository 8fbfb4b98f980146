package com.dorratia.network;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorratia.app.DorraTiaApp;

import java.util.Observer;

public class CustomWebViewClient extends WebViewClient {

	private Observer observer;

	private WebView webView;

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * After each page load the cache is cleared and the page markup is handed to the JavaScript
	 * interface registered as HtmlViewer.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {

		// This method is called each time a page finishes loading.
		// The accepted parameters are the WebView that has changed and the URL
		// of the page.

		view.clearCache(true);
		// Works only if JavaScript is enabled and an object named HtmlViewer was added to the
		// WebView.
		view.loadUrl("javascript:window.HtmlViewer.showHTML(document.getElementsByTagName('html')[0].innerHTML);");
	}

	public class CustomJavaScriptInterface {
		private Context ctx;

		public CustomJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Observer codes: 0 means a login response was parsed, 2 means any other page. The
		 * observer must be set before the first page finishes.
		 */
		@JavascriptInterface
		public void showHTML(String html) {
			int success;
			String attrName = "<root>{"; // marker of a login response
			success = html.indexOf(attrName);
			if (success != -1) {
				// resolve loaded page
				new ResponseParser().parseLoginResponse(html);
				observer.update(null, 0);

			} else {
				observer.update(null, 2);
			}
		}
	}

	/**
	 * Fetches the URL off the UI thread, then loads the body into webView with URL_BASE as the
	 * base so relative links resolve.
	 */
	private class DownloadHTMLTask extends AsyncTask<String, String, NetworkMessage> {

		@Override
		protected NetworkMessage doInBackground(String... params) {
			return NetworkManager.makeHTTPConnection(params[0]);
		}

		@Override
		protected void onPostExecute(NetworkMessage networkMessage) {
			if (networkMessage != null && networkMessage.getResponse() != null) {
				webView.loadDataWithBaseURL(DorraTiaApp.URL_BASE, networkMessage.getResponse(), "text/html", "utf-8", null);
			}

		}

	}

}
