/*
 * Builds signed request URLs for the library server and starts RequestTask instances that fetch
 * them asynchronously. Each method first checks that Model holds a serial key. It then stamps the
 * request with the current time in seconds and a fresh nonce. It encrypts a JSON-like string of
 * profile, expires, nonce, appid and appversion with the first 32 characters of the serial key,
 * and sends the Base64 result as the signature parameter. The event set on each task tells
 * RequestTask which reply it is handling and whether to POST. Any exception while signing or
 * starting is printed, and the method yields null instead of a task.
 */
package com.dorratia.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.model.Loan;
import com.dorratia.utils.Encryption;
import com.dorratia.utils.Nonce;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Has no fields; every method reads what it needs from the Model singleton, so one instance can
 * serve any number of calls.
 */
public class RequestService
{
	
	/**
	 * This method checks if displayname not already in model and requests it from server
	 */
	@SuppressLint("NewApi")
	public RequestTask requestDisplayName()
	{
		
		// Returns null when no serial key is stored, when a display name is already present, or
		// when signing or starting throws, so callers must handle null.
		RequestTask loginTask = null;
		if (Model.getInstance().getSerialKey() == null) 
		{
            return loginTask;
        }
		
		// The request is sent only when the display name is null or empty; a non-empty name skips
		// straight to the null return.
		if (!(Model.getInstance().getDisplayname() != null && Model.getInstance().getDisplayname().length() > 0))
		{
			
			try
			{
				// Whole seconds since the epoch, truncated; e.g. 12345678 ms gives 12345. The same
				// value goes into both the signed string and the query.
				long expires = System.currentTimeMillis() / 1000;
				Nonce nonceManager = new Nonce();
				String nonce = nonceManager.getNonce();
				// create the signature
				// create the authenticator
	
				String toHash = "{"
						+ "\"profile\":\""
						+ Model.getInstance().getProfile()
						+ "\","
						+ "\"expires\":\""
						+ expires 
						+ "\","
						+ "\"nonce\":\""
						+ nonce 
						+ "\","
						+ "\"appid\":\""
						+ "1"
						+ "\","
						+ "\"appversion\":\""
						+ "a10"
						+ "\"}"; 
				// Throws StringIndexOutOfBoundsException when the serial key is shorter than 32
				// characters; the catch below turns that into a null return.
				String keyDecrypt = Model.getInstance().getSerialKey().substring(0, 32);
				byte[] hashEncrypted = Encryption.encrypt(toHash, keyDecrypt);
				// NO_WRAP keeps the Base64 text on one line. The URL encoding that follows escapes
				// any '+', '/' and '=' characters, which would otherwise be read as query syntax.
				String hash64 = Base64.encodeToString(hashEncrypted, Base64.NO_WRAP);
				String hash64enc = URLEncoder.encode(hash64, "utf-8");
		
				String loginURL = DorraTiaApp.URL_BASE + "patroninfo/?";
				loginURL += "signature=" + hash64enc + "&";
				loginURL += "profile=" + Model.getInstance().getProfile() + "&";
				loginURL += "expires=" + expires + "&";
				loginURL += "nonce=" + nonce + "&"; 
				loginURL += "cp=1&"; 
				loginURL += "appid=1&";
				loginURL += "appversion=a10"; 
			
				// start the display name request to server
				loginTask = new RequestTask();
				loginTask.setEvent(DorraTiaApp.EVENT_REQUEST_DISPLAY_NAME); // display name request
				
				// executeOnExecutor exists only from Honeycomb on, and the thread pool lets this
				// task run alongside other AsyncTasks instead of queuing behind them. Older
				// versions fall back to execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginURL);
				} else
				{
					loginTask.execute(loginURL);
				}
	
	
			
			} catch (Exception e)
			{
				e.printStackTrace();
				// A failure after the task was created is still reported to the caller as null.
				loginTask = null;
			}
		}
		
		return loginTask;
	}
	
	/**
	 * This method opens the requests to server - Either Loans and Holds webpages data or background host notification service
	 * 
	 * @param event the event the task reports on completion
	 */
	@SuppressLint("NewApi")
	public RequestTask requestLoansAndHolds(int event) 
	{	
		// Returns null when no serial key is stored or when building or starting the request
		// throws.
		RequestTask loginTask = null;
		if (Model.getInstance().getSerialKey() == null) 
		{
			return loginTask;
        }
	
		try 
		{
			long expires = System.currentTimeMillis() / 1000;
			Nonce nonceManager = new Nonce();
			String nonce = nonceManager.getNonce(); 
			// create the signature
			// create the authenticator
	
			String toHash = "{" 
					+ "\"profile\":\""
					+ Model.getInstance().getProfile() + "\","
					+ "\"expires\":\"" + expires + "\","
					+ "\"nonce\":\""
					+ nonce 
					+ "\","
					+ "\"appid\":\""
					+ "1"
					+ "\","
					+ "\"appversion\":\""
					+ "a10"
					+ "\"}"; 
			String keyDecrypt = Model.getInstance().getSerialKey().substring(0, 32);
			byte[] hashEncrypted = Encryption.encrypt(toHash, keyDecrypt);
			String hash64 = Base64.encodeToString(hashEncrypted, Base64.NO_WRAP);
			String hash64enc = URLEncoder.encode(hash64, "utf-8");
	
			String loginURL = DorraTiaApp.URL_BASE + "loansandholds/?";
			loginURL += "signature=" + hash64enc + "&";
			loginURL += "profile=" + Model.getInstance().getProfile() + "&";
			loginURL += "expires=" + expires + "&";
			loginURL += "nonce=" + nonce + "&";
			loginURL += "cp=1&";
			loginURL += "appid=1&";
			loginURL += "appversion=a10";
			// loans notification request
			if (event == DorraTiaApp.EVENT_REQUEST_LOANS_BACKGROUND_SERVICE)
			{
				loginURL += "&source=1";
			}
			System.out.println("************************  making request for loans and holds"); 
			// start the request to server
			loginTask = new RequestTask();
			// The caller's event passes through unchanged, so RequestTask.onPostExecute picks its
			// branch from it: error dialogs for EVENT_REQUEST_LOANSANDHOLD, error notifications
			// for the background events.
			loginTask.setEvent(event);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			{
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						loginURL);
			} else 
			{
				loginTask.execute(loginURL);
			}
			
		
		} catch (Exception e) 
		{
			e.printStackTrace();
			loginTask = null;
		}
		return loginTask;
	}
	
	/**
	 * Returns nothing, so the caller cannot cancel the task, and exceptions are only printed. It
	 * always adds source=1 and tags the task with EVENT_REQUEST_LOANSANDHOLD_BACKGROUND_SERVICE,
	 * which makes RequestTask check for arrived requests.
	 */
	public void requestLoansAndHoldsBackgroundService()
	{
		if (Model.getInstance().getSerialKey() == null) 
		{
			return;
        }
	
		try 
		{
			long expires = System.currentTimeMillis() / 1000;
			Nonce nonceManager = new Nonce();
			String nonce = nonceManager.getNonce(); 
			// create the signature
			// create the authenticator
	
			String toHash = "{" 
					+ "\"profile\":\""
					+ Model.getInstance().getProfile() + "\","
					+ "\"expires\":\"" + expires + "\","
					+ "\"nonce\":\""
					+ nonce 
					+ "\","
					+ "\"appid\":\""
					+ "1"
					+ "\","
					+ "\"appversion\":\""
					+ "a10"
					+ "\"}"; 
			String keyDecrypt = Model.getInstance().getSerialKey().substring(0, 32);
			byte[] hashEncrypted = Encryption.encrypt(toHash, keyDecrypt);
			String hash64 = Base64.encodeToString(hashEncrypted, Base64.NO_WRAP);
			String hash64enc = URLEncoder.encode(hash64, "utf-8");
	
			String loginURL = DorraTiaApp.URL_BASE + "loansandholds/?";
			loginURL += "signature=" + hash64enc + "&";
			loginURL += "profile=" + Model.getInstance().getProfile() + "&";
			loginURL += "expires=" + expires + "&";
			loginURL += "nonce=" + nonce + "&";
			loginURL += "cp=1&";
			loginURL += "appid=1&";
			loginURL += "appversion=a10&source=1";
			
			// start the request to server
			RequestTask loginTask = new RequestTask();
			loginTask.setEvent(DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD_BACKGROUND_SERVICE); // requests notification
			// Plain execute() on every platform version, so on Honeycomb and later this task runs
			// on AsyncTask's default serial executor.
			loginTask.execute(loginURL);
			
		
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * This method sends the loans that we want to prolong to host to be renewed
	 */
	@SuppressLint("NewApi")
	public RequestTask requestRenewLoan()
	{	
		RequestTask loginTask = null;
		
		if (Model.getInstance().getSerialKey() == null) 
		{
			return loginTask;
        }
		
		
		try 
		{
			long expires = System.currentTimeMillis() / 1000;
			Nonce nonceManager = new Nonce();
			String nonce = nonceManager.getNonce();
			// create the signature
			// create the authenticator
	
			String toHash = "{" 
					+ "\"profile\":\""
					+ Model.getInstance().getProfile()
					+ "\","
					+ "\"expires\":\""
					+ expires 
					+ "\","
					+ "\"nonce\":\""
					+ nonce 
					+ "\","
					+ "\"appid\":\""
					+ "1"
					+ "\","
					+ "\"appversion\":\""
					+ "a10"
					+ "\"}"; 
			String keyDecrypt = Model.getInstance().getSerialKey().substring(0, 32);
			byte[] hashEncrypted = Encryption.encrypt(toHash, keyDecrypt);
			String hash64 = Base64.encodeToString(hashEncrypted, Base64.NO_WRAP);
			String hash64enc = URLEncoder.encode(hash64, "utf-8");
		
			String loginURL = DorraTiaApp.URL_BASE + "Renewloan/?";
			loginURL += "signature=" + hash64enc + "&";
			loginURL += "profile=" + Model.getInstance().getProfile() + "&";
			loginURL += "expires=" + expires + "&";
			loginURL += "nonce=" + nonce + "&"; 
			loginURL += "cp=1&"; 
			loginURL += "appid=1&";
			loginURL += "appversion=a10"; 
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
			// Every loan currently held by Model is sent; the list is not filtered here.
			List<Loan> selectedLoans = Model.getInstance().getLoans();
			String loanstring = "";
			if (selectedLoans != null && selectedLoans.size() > 0)
			{
				int counter = 0;
				StringBuilder builder = new StringBuilder();
				for (Loan loan : selectedLoans)
				{
					if (counter > 0)
					{
						builder.append('&');
					}
					// Entries are indexed from 0 and joined by '&'. E.g. loans A and B with
					// numbers X and Y give "0=A_X&1=B_Y". A null or empty list leaves loanstring
					// empty, and it is still sent.
					builder.append(counter + "=" + loan.getLoanID() + "_" + loan.getBook().getBibsysnumber());
					counter++;
				}
				loanstring = builder.toString();
			}
			
			nameValuePairs.add(new BasicNameValuePair("loanstring", loanstring));
			// The POST body carries the raw Base64 signature, while the query string above carries
			// its URL-encoded form.
			nameValuePairs.add(new BasicNameValuePair("signature", hash64));
			nameValuePairs.add(new BasicNameValuePair("profile", Model.getInstance().getProfile()));
			nameValuePairs.add(new BasicNameValuePair("expires", ""+expires));
			nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
			nameValuePairs.add(new BasicNameValuePair("cp", "1"));
			nameValuePairs.add(new BasicNameValuePair("appid", "1"));
			nameValuePairs.add(new BasicNameValuePair("appversion", "a10"));
			// start the renew request to server
			loginTask = new RequestTask();
			// This event makes RequestTask.doInBackground send an HTTP POST with these pairs
			// instead of a GET.
			loginTask.setEvent(DorraTiaApp.EVENT_REQUEST_RENEWLOANS); // extension request
			loginTask.setPostData(nameValuePairs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			{
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginURL);
			} else 
			{
				loginTask.execute(loginURL);
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			loginTask = null;
		}
		return loginTask;
	}
}
