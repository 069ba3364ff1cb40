/*
 * Provides the blocking HTTP calls used by the converter threads: a GET helper that reads the
 * response body as text, and a form POST helper. Neither throws. Failures are printed and mapped
 * to "" for GET and "Error" for POST, which callers test for.
 */
package com.welrato.fb.flash.convertor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class Http {
	/**
	 * Returns the response stream only for a 200 status and null for any other; a failure while
	 * connecting becomes an IOException with a fixed message.
	 */
	private static InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
		    throw new IOException ("Not an HTTP connection");

 		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			} 
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException("Error connecting");            
		}
		return in;
	}
	public static String http_Get(String urlParameters) {
		/*
		 * Implementation of HTTP GET method. Returns the response body,
		 * or an empty string if the request fails.
		 */		       
		InputStream in = null;
    	         
        int BUFFER_SIZE = 2000;

		// If opening fails or the status is not 200, in stays null; the InputStreamReader below
		// then throws, and the outer catch turns that into an empty result.
		try {
			in = OpenHttpConnection(urlParameters);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        String str;
		try {
	        InputStreamReader isr = new InputStreamReader(in);
	        int charRead;
	        str = "";
	        char[] inputBuffer = new char[BUFFER_SIZE];
			try {
				// Reads up to 2000 chars at a time and appends them; a read returning 0 or -1 ends
				// the loop.
				while ((charRead = isr.read(inputBuffer))>0) {                    
				    // ---convert the chars to a String---
				    String readString =
				    String.copyValueOf(inputBuffer, 0, charRead);
				    str += readString;
				    inputBuffer = new char[BUFFER_SIZE];
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
	    } catch(Exception e) {e.printStackTrace();
	    	str = "";
	    }
		return str;	
		}
	public static String http_Post(String url, List<NameValuePair> nameValuePairs) {
		String response = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {	
			
		    // The pairs are form-encoded into the request body, so mid and flashid become
		    // mid=...&flashid=....
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse responses = httpclient.execute(httppost);
		    InputStream is = responses.getEntity().getContent();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayBuffer baf = new ByteArrayBuffer(20);
		    int currents = 0;
		   
		    while((currents = bis.read()) != -1) {
		        baf.append((byte)currents);
		    }
		    // The bytes are decoded with the platform default charset.
		    response = new String(baf.toByteArray());
		    
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			response = "Error";
		} catch (Exception e) {
			e.printStackTrace();
			response = "Error";
		} finally {
			// Each call builds its own client, so shutting its connection manager here releases
			// its connections whether or not the request succeeded.
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}
}
