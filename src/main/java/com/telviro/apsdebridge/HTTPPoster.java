package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Helper class to deal with simple web posting
 * 
 */
public class HTTPPoster extends FoundationObject {

	// Constants for setting the connect and read timeouts in milliseconds
	private static int HTTP_CONNECT_TIMEOUT_IN_MS = 30000; // Wait 30 seconds for the connection to complete
	/**
	 * Each limit is 30000 ms = 30 s. A stalled post can take about 30 s to connect plus 30 s per
	 * blocked read, plus the 1 s pause below.
	 */
	private static int HTTP_READ_TIMEOUT_IN_MS = 30000; // Wait 30 seconds for the read to complete
	
	/**
	 * Posts to the given URL the dataTag parameter as a POST parameter with the given data.
	 * Returns a String of whatever is posted as the result of the URL
	 * @param dataTag
	 * @param data
	 * @param url
	 * @return String with the results of the URL post
	 */
	public String postURL(String dataTag, String data, URL url) {
		// Any failure returns "", which looks the same as an empty reply.
		StringBuffer result = new StringBuffer();
		
		try {
			// The log shows the raw pair. The body sent is UTF-8 URL-encoded, so "a b" goes out as
			// "a+b".
			logDebug(LogMessages.DEBUG_HTTP_REQUEST, new Object[]{url, dataTag+"="+data});
			
			// Encode each name/value pair to our POST buffer
			String encodedData = URLEncoder.encode(dataTag, "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
	 
			// Open the connection to the URL
			URLConnection conn = url.openConnection();
			
			// Set to true so that we can write and read from the connection
			conn.setDoOutput(true);
			// With doOutput true, an HTTP URLConnection sends the request as a POST.
			conn.setDoInput(true);
			
			// Set the timeouts
			conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT_IN_MS);
			conn.setReadTimeout(HTTP_READ_TIMEOUT_IN_MS);
			
			// Make our outbound buffer
			OutputStreamWriter outWriter = new OutputStreamWriter(conn.getOutputStream());
			
			// Write the data to our outbound buffer
			outWriter.write(encodedData);
			// The flush pushes the body out before the reply is read.
			outWriter.flush();
			
			// This adds a fixed 1 s to every post; getInputStream below still blocks until the
			// reply arrives.
			Thread.sleep(1000L); // sleep a second waiting for the reply

            // make our input buffer
            BufferedReader inReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
            String line;
            while ((line = inReader.readLine()) != null) {
            	logDebug(LogMessages.DEBUG_HTTP_RESPONSE, new Object[]{line});
                // Lines are joined without separators: a reply of "a" and "b" on two lines becomes
                // "ab".
                result.append(line);
            }
            
            outWriter.close();
            inReader.close();
            
        } catch (SocketTimeoutException e) { // Catch timeouts if we have a long failure because something didn't work
        	// Timeouts get their own log message; every other exception falls to the generic one
        	// below.
        	logError(LogMessages.ERROR_TIMEOUT_POSTING_TO_SDE, new Object[]{e.getMessage()});
        } catch (Exception e) {
        	logError(LogMessages.ERROR_POSTING_HTTP, new Object[]{e.getMessage()});
		}
			
		return result.toString();
	}
	
}
