/*
 * Keeps one process-wide logger that prints timestamped messages and HTTP request and response
 * summaries to standard error, but only while the Context it was created with reports a debug
 * version. The first getInstance(Context) call fixes that Context and later contexts are ignored.
 * getInstance() throws until that first call.
 */
package Application.v2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DebugUtils {

	private static DebugUtils INSTANCE;

	private final Context context;

	public static DebugUtils getInstance(Context context){
		synchronized (DebugUtils.class){
			if (INSTANCE == null){
				INSTANCE = new DebugUtils(context);
			}
		}

		return INSTANCE;
	}

	public static DebugUtils getInstance(){
		if (INSTANCE == null){
			throw new RuntimeException("DebugUtils not initialised!");
		}

		return INSTANCE;
	}

	private DebugUtils(Context context){
		this.context = context;
	}

	public void log(String message){
		if (!context.isDebugVersion()){
			return;
		}

		if (message == null){
			return;
		}

		String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
		// The leading newline starts each message on its own line, since print adds none at the
		// end.
		System.err.print("\n["+timeStamp+"]"+": "+message);
	}

	public void logRequest(String content, HttpURLConnection conn, String requestType){
		if (!context.isDebugVersion()){
			return;
		}
		if (content == null || conn == null || requestType == null){
			return;
		}

		String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
		String message = "Sending "+requestType+"(" + conn.getURL().toString() + "):  "+conn.getRequestMethod()+" request.\n            URL: "+conn.getURL();

		if (!content.equals("")) message += "\n            Content: "+ content;

		System.err.print("\n["+timeStamp+"]"+": "+message);
	}

	/**
	 * With debugging on, a null builder throws NullPointerException at toString instead of being
	 * skipped.
	 */
	public void logRequest(StringBuilder content, HttpURLConnection conn, String requestType){
		if (!context.isDebugVersion()){
			return;
		}

		logRequest(content.toString(), conn, requestType);
	}

	public void logResponse(String content, HttpURLConnection conn, String requestType){
		if (!context.isDebugVersion()){
			return;
		}
		if (content == null || conn == null || requestType == null) {
			return;
		}

		try
		{
			String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
			// getResponseCode connects and reads the response status if that has not happened yet.
			// An IOException from it is logged as a short failure note instead.
			String message = "Server's response for " + requestType + " request (" + conn.getURL().toString() + "): " + conn.getResponseCode() + " " + conn.getResponseMessage();

			if (!content.equals("")) message += "\n            Content: " + content;

			System.err.print("\n["+timeStamp+"]"+": "+message);
		}
		catch (IOException exc)
		{
			log( "Could not log response data for "+requestType+" request!" );
		}
	}
}
