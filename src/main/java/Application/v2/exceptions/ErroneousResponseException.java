/*
 * Checked exception for an HTTP reply with an unwanted status code. It keeps the status code and
 * request type in public final fields. Its message comes from localized strings.
 */
package Application.v2.exceptions;

import Application.CardApp;

import java.net.HttpURLConnection;

@Deprecated
public class ErroneousResponseException extends Exception {

    public final int statusCode;
    public final String requestType;
    
    public ErroneousResponseException(int statusCode, String requestType) {
        // A 403 gets the fixed "forbidden" text; any other code is put in place of "%s", so 500
        // yields the error text with "500" inserted.
        super(
            (statusCode == HttpURLConnection.HTTP_FORBIDDEN) ? 
                CardApp.getString("operationForbiddenExceptionMessage") :
                CardApp.getString("erroneousResponseExceptionMessage").replace("%s", String.valueOf(statusCode))
        );
        this.statusCode = statusCode;
        this.requestType = requestType;
    }
}
