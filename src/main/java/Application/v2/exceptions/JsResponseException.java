/*
 * Checked exception for JSON replies that can't be handled. It takes either a ready message or a
 * parsed object plus the operation name.
 */
package Application.v2.exceptions;

import org.json.JSONObject;

public class JsResponseException extends Exception {

    public JsResponseException(String message) {
        super(message);
    }
    
    public JsResponseException(JSONObject jsobject, String operationType) {
        // A null object means the reply was not JSON at all; otherwise the message shows the
        // operation and the full received JSON.
        super(
            (jsobject == null) ?
                "Incorrect response for " + operationType + " request (not a JSON response)" :
                "Error of JSON parsing during " + operationType + "; possibly unexcepted JSON response format.\n" +
                "            JSON response: " + jsobject.toString()
        );
    }

}
