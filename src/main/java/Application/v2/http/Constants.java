/*
 * Holds the paths and header sets for HTTP calls to the panel. Three header maps are filled once
 * in the static block. The URL constants are pieces that callers join: some already start with
 * API_URL, while others are relative pieces meant to go around ids.
 */
package Application.v2.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Klasa zbierająca wszystkie stałe używane w komunikacji HTTPS
 */
public class Constants {
    
    /**
     * These maps are filled only in the static initializer, so they are complete before any code
     * can read the class.
     */
    public static final Map<String, String> STATUS_ACTUALISATION_PROPERTIES = new HashMap<String, String>();
    public static final Map<String, String> LOG_IN_PROPERTIES = new HashMap<String, String>();
    public static final Map<String, String> JSON_POST_PROPERTIES = new HashMap<String, String>();
    
    /**
     * This is the shared prefix for API endpoints; the status and version URLs below are built on
     * it.
     */
    public static final String API_URL =                    "/api/tachograph/v1/";
    
    public static final String LOG_IN_URL =                 "/account/zaloguj/";
    public static final String LOG_OUT_URL =                "/account/wyloguj/";
    
    public static final String STATUS_ACTUALISATION_URL =   API_URL + "client-status";
    /**
     * This ends with "card_number=", so the card number must be added to the end to finish the
     * query.
     */
    public static final String GET_QUEUED_TASK_URL =        "queue?limit=1&status=queued&online=true&card_number=";
    public static final String GET_LATEST_APP_VERSION_URL =  API_URL + "tachoappinfo";
    
    public static final String REQUESTS_URL =               "requests/";
    public static final String APDU_URL =                   "apdu/";
    /**
     * These start with a slash, so they go straight after an id, such as a request or APDU id
     * built from REQUESTS_URL or APDU_URL.
     */
    public static final String DEQUEUE_APDU_URL =           "/dequeue";
    public static final String COMMIT_URL =                 "/commit";
    public static final String STATUS_URL =                 "/status";
    
    static{
        STATUS_ACTUALISATION_PROPERTIES.put("Content-Type", "application/json; charset=UTF-8");
        STATUS_ACTUALISATION_PROPERTIES.put("X-Requested-With", "XMLHttpRequest");
        
        // Login sends form-encoded data, while the other two sets declare a JSON body; all three
        // mark the call as XMLHttpRequest.
        LOG_IN_PROPERTIES.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        LOG_IN_PROPERTIES.put("X-Requested-With", "XMLHttpRequest");
        LOG_IN_PROPERTIES.put("X-Bypass-Language-Change", "1");
        
        JSON_POST_PROPERTIES.put("Content-Type", "application/json; charset=UTF-8");
        JSON_POST_PROPERTIES.put("X-Requested-With", "XMLHttpRequest");
    }
}
