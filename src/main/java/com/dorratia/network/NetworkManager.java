/*
 * Static HTTP helpers that wrap results in a NetworkMessage, which carries either a response body
 * or a numeric errorCode. makeHTTPConnection uses HttpURLConnection, scans the first response
 * headers for an auth failure and a Set-Cookie value, keeps that value in the shared static
 * sessionKey, and sends it back as a Cookie on later calls. The GET and POST helpers use Apache's
 * DefaultHttpClient and stop at the first header whose name contains AuthStatus. Errors are
 * printed, and the returned message holds whatever fields were set before the failure.
 */
package com.dorratia.network;

import android.net.ParseException;

import com.dorratia.app.DorraTiaApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetworkManager {

	public static NetworkMessage makeHTTPConnection(String httpurl) {
		URL url;
	  	InputStream inputStream;
	  	NetworkMessage networkMsg = new NetworkMessage();
	  	
		try {
			url = new URL(httpurl);
			// open the actual connection
			HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set (3000 ms); reads use the connection's default
			// timeout.
			conexion.setConnectTimeout(3000);
			// The stored session value is sent back on every request in the Cookie header.
			if(sessionKey != null){
				conexion.setRequestProperty("Cookie", sessionKey);
			}
			conexion.connect();
			// Index j walks the headers from 0 and stops at the first null value or after index
			// 10, so at most 11 headers are inspected. In HttpURLConnection, index 0 is the status
			// line, for example HTTP/1.1 401 Unauthorized.
			int j = 0;
			while (true) {
	            String authStatus = conexion.getHeaderField("AuthStatus");
	            if(conexion == null)
	            	return null;
	            System.out.println(conexion.getHeaderFieldKey(j) + " : " + conexion.getHeaderField(j));
	            String value = conexion.getHeaderField(j);
	            if(value == null)
	            	break;
	            // Any header value containing 401 triggers the AuthStatus lookup. For example, a
	            // 401 status line with AuthStatus 3 gives errorCode 3 and a null response. A
	            // non-numeric AuthStatus makes Integer.parseInt throw NumberFormatException out of
	            // this method.
	            if(value.contains("401")){
	            		authStatus = conexion.getHeaderField("AuthStatus");
	    	            if(authStatus != null){
	    	            	networkMsg.errorCode = Integer.parseInt(authStatus);
	    	            	networkMsg.response = null;
	    	            }
	            }
	            //discoverSession
	            if(conexion != null && conexion.getHeaderFieldKey(j) != null && conexion.getHeaderFieldKey(j).equalsIgnoreCase("Set-Cookie")){
	                // Keeps only the part before the first semicolon, so SID=abc; Path=/ becomes
	                // SID=abc. A later Set-Cookie among the scanned headers overwrites an earlier
	                // one.
	                int end = value.indexOf(';');
	                sessionKey = end != -1 ? value.substring(0, end) : value;
	            }
	            if(j == 10)
	            	break;
	            j++;
	        }
			// The body is read only while errorCode is zero or below, so a 401 with an AuthStatus
			// header returns without a body.
			if(networkMsg.errorCode <= 0){
				conexion.getContentLength();
				inputStream = conexion.getInputStream();
				networkMsg.response = convertToString(inputStream);
				// never forget to disconnect!
				conexion.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Android's HttpURLConnection throws an IOException with this message when a 401
			// arrives without a WWW-Authenticate challenge. Mapping it to errorCode 11 lets
			// callers tell it apart from other I/O errors.
			if("Received authentication challenge is null".equalsIgnoreCase(e.getMessage()))
				networkMsg.errorCode = 11;
			e.printStackTrace();
		} 
		return networkMsg;
	}

  /**
   * Each call builds a new DefaultHttpClient, so no cookies carry over between calls; sessionKey
   * is neither read nor set here.
   */
  public static NetworkMessage doHTTPGetWithHTTPCLIENT(String url){
      NetworkMessage networkMsg = new NetworkMessage();
      HttpClient httpclient = new DefaultHttpClient();
      // Prepare a request object
      HttpGet httpget = new HttpGet(url); 
      HttpResponse response;
      DorraTiaApp.debug("HTTP-GET url:"+url);
      String authStatus;
      
      try {
          response = httpclient.execute(httpget);
          // Look at the response
          String responseAuthD = "";
          String contentLengthD = "";
          for (Header header : response.getAllHeaders()) {
			// The name match uses contains, so any header whose name includes AuthStatus counts.
			// Once such a header is found, the call returns with errorCode set and no body, even
			// when the value is 0.
			if(header.getName().contains("AuthStatus")){
				authStatus = header.getValue();
				if(response.containsHeader("AuthCommentEN")) responseAuthD = response.getFirstHeader("AuthCommentEN").getValue();
				if(response.containsHeader("Content-Length")) contentLengthD = response.getFirstHeader("Content-Length").getValue();
	            if(authStatus != null){
	            	networkMsg.errorCode = Integer.parseInt(authStatus);
	            	networkMsg.response = null;
	            	return networkMsg;
	            }
			}
		}
          
		HttpEntity entity = response.getEntity();

		networkMsg.response = EntityUtils.toString(entity);
		return networkMsg;
      
	  } catch (ClientProtocolException e) {
	      e.printStackTrace();
	  } catch (IOException e) {
	      e.printStackTrace();
	  } catch (ParseException e) {
	      e.printStackTrace();
	  }
	  return networkMsg;
  }
  
  /**
   * Same flow as doHTTPGetWithHTTPCLIENT, but the pairs are sent as a URL-encoded form body. The
   * new BasicHttpContext keeps no state between calls.
   */
  public static NetworkMessage doHTTPPost(String url, List<NameValuePair> nameValuePairs){

	  System.out.println("post-url:"+url);
	  NetworkMessage networkMsg = new NetworkMessage();

      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(url); 
      HttpResponse response;
      String responseAuthD,contentLengthD,authStatus;
      try {

          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
              
          // Execute HTTP Post Request
          HttpContext localContext = new BasicHttpContext();
          response = httpclient.execute(httppost,localContext); 
          // Look at the response
          responseAuthD = "";
          contentLengthD = "";

          for (Header header : response.getAllHeaders()) {
			if(header.getName().contains("AuthStatus")){
				authStatus = header.getValue();
				if(response.containsHeader("AuthCommentEN")) responseAuthD = response.getFirstHeader("AuthCommentEN").getValue();
				if(response.containsHeader("Content-Length")) contentLengthD = response.getFirstHeader("Content-Length").getValue();
	            if(authStatus != null){
	            	networkMsg.errorCode = Integer.parseInt(authStatus);
	            	networkMsg.response = null;
	            	return networkMsg;
	            }
			}
		}
          
		HttpEntity entity = response.getEntity();

		networkMsg.response = EntityUtils.toString(entity);
		return networkMsg;
      
	  } catch (ClientProtocolException e) {
	      e.printStackTrace();
	  } catch (IOException e) {
	      e.printStackTrace();
	  } catch (ParseException e) {
	      e.printStackTrace();
	  }
	  return networkMsg;
  }
	

	
	/**
	 * Reads line by line and appends a newline after each line, so line endings become newline
	 * characters and a trailing newline is added even when the body had none. A read error partway
	 * through returns what was read so far.
	 */
	private static String convertToString(InputStream inputStream) {
			StringBuffer string = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));

			String line;

			try {
				while ((line = reader.readLine()) != null) {
					string.append(line + "\n");
				}
			} catch (IOException e) {
			}
			return string.toString();
	}
	
	/**
	 * Null until makeHTTPConnection sees its first Set-Cookie header; after that it holds the
	 * name=value part. It is public, so other code can set or clear it.
	 */
	public static String sessionKey = null;
}
