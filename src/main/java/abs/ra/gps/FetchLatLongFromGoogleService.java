/*
 * Background task that sends the place string to the Google geocoding web service and returns the
 * raw JSON response body as a StringBuilder. Any failure is logged and yields null.
 */
package abs.ra.gps;

import abs.ra.RaLog;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

// An AsyncTask class for accessing the GeoCoding Web Service
public class FetchLatLongFromGoogleService extends AsyncTask<Void, Void, StringBuilder> {

	private static final String TAG = FetchLatLongFromGoogleService.class.getName();
	String place;

	public FetchLatLongFromGoogleService(String place) {
		super();
		this.place = place;
	}

	@Override
	protected StringBuilder doInBackground(Void... params) {

		InputStreamReader in = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();
			// The place text is concatenated into the query string exactly as given.
			String googleUrl = "https://maps.googleapis.com/maps/api/geocode/json?address="+ place + "&sensor=false";
			URL url = new URL(googleUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			in = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
			int read;
			char[] buff = new char[1024];
			// Reads 1024-char chunks until read returns -1 at end of stream, appending only the
			// count actually read.
			while ((read = in.read(buff)) != -1) {
				stringBuilder.append(buff, 0, read);
			}
			return stringBuilder;

		} catch (UnknownHostException e) {
			// An unknown host is logged as a likely missing connection and falls through to return
			// null.
			RaLog.e(TAG, "Internet Connection may be NOT AVAILABLE",e);
		} catch (Exception e) {
			RaLog.e(TAG, e);
		} finally {
			// Runs after the successful return as well, so the reader is closed on every path
			// where it was opened.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
