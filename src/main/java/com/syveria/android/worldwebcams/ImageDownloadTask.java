package com.syveria.android.worldwebcams;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class ImageDownloadTask extends AsyncTask<String, Integer, String> {
	
	@Override
	protected String doInBackground(String... params) {
		URLConnection con = null;
		// params[0] is the URL and params[1] is the output path.
		String url = params[0];
		InputStream is = null;
		FileOutputStream outStream = null;
		String result = null;
		
		try {

			String outFileName = params[1];
			
			File outFile = new File(outFileName);
			// The output file is created or truncated before the URL is checked, so an empty URL
			// leaves an empty file and a null result.
			outStream = new FileOutputStream(outFile);
			
			if(url !=null && url.length()>0) {
				con = new URL(url).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.connect();

				// follow redirections manually

				// handle redirection for http URLS connections
				int statusCode = HttpURLConnection.HTTP_OK;
				if (con instanceof HttpURLConnection) {
					try {
						statusCode = ((HttpURLConnection)con).getResponseCode();
					} catch (Exception e) {}
				}
				
				/* 
				 * Check for 301 (Moved Permanently) or 302 (Found) and follow the redirection,
				 * at most 10 times.
				 */
				int redirectionTracker = 0;
				// Each redirect opens a new connection. After 10 hops the last status is used as
				// is.
				while ((statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) && redirectionTracker < 10) {
					// get the new location and follow the redirection
					URL newUrl = new URL(con.getHeaderField("Location"));
					((HttpURLConnection)con).disconnect();
					con = newUrl.openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					// update status code
					statusCode = HttpURLConnection.HTTP_OK;
					try {
						statusCode = ((HttpURLConnection)con).getResponseCode();
					} catch (Exception e) {}
					
					redirectionTracker++;
				}
				
				// Both 200 and 403 responses are read. The content type alone decides whether
				// anything is written.
				if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					
					String contentType = con.getContentType();
					if (contentType != null && contentType.startsWith("image")) {
						
						// Get the image content
						is = statusCode == HttpURLConnection.HTTP_FORBIDDEN ? ((HttpURLConnection)con).getErrorStream() : con.getInputStream();
						
						// Get the length
						int contentLength = con.getContentLength();
						if (contentLength < 1) {
							// used to simulate progress, when returned content-length is zero
							contentLength = 200000;
						}
						
						byte data[] = new byte[8192];
						int totalCount = 0;
						int nRead;
						while ((nRead = is.read(data)) > 0 && !isCancelled()) {
							outStream.write(data, 0, nRead);
							totalCount += nRead;
							// Progress runs from 0 to 10000. For example, 50000 bytes of an
							// assumed 200000 gives 2500, and it is capped when the real size
							// exceeds the assumed one.
							publishProgress(Math.min((int)((totalCount * 10000L) / contentLength), 10000));
						}
						
						// Result is set only after the loop ends, including on cancellation. On
						// any failure or other content type it stays null.
						result = outFile.toURI().toString();
					} else if (contentType != null && contentType.startsWith("multipart/x-mixed-replace")) {
						// close stream, outFile will be used by the MjpegInputStream 
						outStream.close();
						
						// Read the MJPEG stream into outFile; the stream is closed with the others
						MjpegInputStream mjpegStream = MjpegInputStream.open(url);
						is = mjpegStream;
						mjpegStream.readBitmap(null, outFileName);
						
						result = outFile.toURI().toString();
					}
				}
				
			}
		} catch (Throwable err) {
			// Every error, including a Throwable, is logged and turned into a null result.
			Analytics.logCurrentThreadError(err);
			Analytics.logErrorDescription("WebcamLoader_" + url + "_" + err.getClass().getName());
		} finally {
			if (is != null) {
				try { 
					is.close(); 
				} catch (IOException e) { }
			}
			if (outStream != null) {
				try { 
					outStream.close(); 
				} catch (IOException e) { }
			}
			if (con != null) {
				// disconnect on http connection
				if (con instanceof HttpURLConnection) {
					((HttpURLConnection) con).disconnect();
				}
			}
		}
		
		
		return result;
	}
}
