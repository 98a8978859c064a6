package Application;

import Application.v2.DebugUtils;
import Application.v2.PasswordContainer;
import Application.v2.State;
import Application.v2.TM;
import Application.v2.Utils;
import Application.v2.exceptions.CardNotFoundException;
import Application.v2.exceptions.CardTerminalDriverException;
import Application.v2.exceptions.ErroneousResponseException;
import Application.v2.exceptions.InvalidAPDUException;
import Application.v2.exceptions.JsResponseException;
import Application.v2.exceptions.LogInDataException;
import Application.v2.exceptions.LogInLimitOutException;
import Application.v2.exceptions.OperationStatusException;
import Application.v2.exceptions.TerminalNotFoundException;
import Application.v2.exceptions.Warning;
import Application.v2.exceptions.WebConnectionError;
import Application.v2.http.Constants;
import Application.v2.http.HttpUtils;
import Application.v2.http.HttpUtils.HttpResponse;
import Application.v2.ui.menu.MessageListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client class that serves as communication layer between the server API and the card reader app.
 */
public class HTTPSClient implements ActionListener 
{
    /**
     * Sent as "version" in every status body and as the current_version query value when asking
     * for the latest version.
     */
    private String applicationVersion;
    /**
     * Sent as "name" in every status body, so the server can tell instances apart in its clients
     * list.
     */
    private String applicationName;
    
    /**
     * Class used for iterative actualization of client's status on the server API.
     */
    private class StatusActualizationClient implements ActionListener
    {
        /**
         * Server-assigned id of this instance; the "id" field of every status POST reply, whether
         * a registration or a refresh, replaces it, and it is the path suffix for refreshes and
         * for the DELETE in unregister.
         */
        private int clientID = 0;
        
        /**
         * Fires actionPerformed every statusActualizationTimeout milliseconds; the outer field's
         * initializer has already run when the outer constructor creates this object, so the delay
         * is 180000 ms and not 0.
         */
        private Timer clientTimer = null;
        /**
         * Set only by checkApiPresence and false until then; while false, registration, the
         * refresh timer and unregistering all do nothing.
         */
        private boolean isApiPresent;
        /**
         * True after a registration POST succeeds; cleared by a successful unregister and by an
         * ErroneousResponseException in handleWebException, so the next refreshStatus goes through
         * tryToRegister again.
         */
        private boolean isAlreadyRegistered = false;        
        private boolean wasRegisterErrorMessageSent = false;
        /**
         * Card and reader flags as last seen by checkStatus; a status refresh is sent only when
         * the current outer flags differ from these.
         */
        private boolean lastCardStatus = false;
        private boolean lastTerminalStatus = false;
        
        /**
         * Creates the periodic timer but does not start it; startRefreshing starts it once
         * registration has been attempted.
         */
        public StatusActualizationClient()
        {
            this.clientTimer = new Timer(statusActualizationTimeout, this);
        }
        
        /**
         * On each tick, refreshes on a separate thread without waiting; once the API is absent or
         * registration is lost, the timer stops itself and stays stopped until startRefreshing is
         * called again at the end of a later tryToRegister.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if(this.isApiPresent && this.isAlreadyRegistered) {
                this.refreshStatus(false);
            } else {
                this.clientTimer.stop();
            }
        }

        /**
         * Refresh client's status only when it changes.
         */
        public void checkStatus()
        {
            /* Refresh status even before API is known as present */
            if(isCardPresent != this.lastCardStatus || isTerminalPresent != this.lastTerminalStatus) {
                // The remembered values are updated before the refresh, so a refresh that fails is
                // not repeated by later calls; the next attempt waits for another change or the
                // timer tick.
                this.lastCardStatus = isCardPresent;
                this.lastTerminalStatus = isTerminalPresent;
                this.refreshStatus();
            }
        }
        
        /**
         * Start delayed status refreshing thread.
         */
        public void startRefreshing()
        {
            // The isRunning check keeps an already running timer from being restarted, which would
            // push its next tick back by a full period.
            if(this.isApiPresent && !this.clientTimer.isRunning()) {
                this.clientTimer.start();
            }
        }
        
        /**
         * Stop delayed status refreshing thread.
         */
        public void stopRefreshing()
        {
            // Stops only the periodic timer; refresh threads already started keep running.
            if(this.isApiPresent && this.clientTimer.isRunning()) {
                this.clientTimer.stop();
            }
        }
        
        /**
         * Check registered clients API for eventual presence.
         */
        public void checkApiPresence() throws WebConnectionError, JsResponseException, ErroneousResponseException
        {
            // A 404 reply makes the list request return null and marks the API absent; any other
            // reply marks it present; an exception leaves isApiPresent at its previous value
            // because the assignment never happens.
            DebugUtils.getInstance().log("Checking status actualization API...");
            this.isApiPresent = this.getRegisteredClientsRequest() != null;
            if(!this.isApiPresent) {
                DebugUtils.getInstance().log("Status actualization API not present!");
            } else {
                DebugUtils.getInstance().log("Status actualization API present!");
            }
        }
        
        /**
         * Register client in the API's clients service. Registration is refused when another
         * registered client has a card inserted. Otherwise, if this client has both card and
         * terminal present, other registered clients are unregistered and this one is registered.
         * 
         * @return false, if another client with card inserted is registered, true otherwise
         */
        public boolean tryToRegister() throws JsResponseException, Warning, WebConnectionError, ErroneousResponseException
        {
            // Returns true without contacting the server when the API is absent or this instance
            // is already registered, so callers treat "nothing to do" as success.
            if(this.isApiPresent && !this.isAlreadyRegistered) {                
                JSONObject registeredClients = this.getRegisteredClientsRequest();
                
                // With an empty list this instance registers at once, even without a card or
                // reader.
                if(registeredClients.getInt("totalCount") == 0) {
                    
                    /* This is first registered client */
                    this.statusRefreshRequest(true);
                    this.isAlreadyRegistered = true;
                    
                } else {
                    
                    // The "items" entries are the registered clients; each carries at least
                    // "card_inserted" and "id", which are read below.
                    JSONArray array = registeredClients.getJSONArray("items");
                    
                    /* Check if any registered client has card inserted */
                    for(int i = 0; i < array.length(); ++i) {                        
                        
                        // A single listed client reporting a card is enough to refuse
                        // registration; nothing is deleted in that case.
                        JSONObject instance = array.getJSONObject(i);
                        if(instance.getBoolean("card_inserted")) {
                            DebugUtils.getInstance().log("Couldn't register application - another instance with card is already registered!");
                            return false;
                        }
                    }
                    
                    /* If there is a connected device */
                    if(isCardPresent && isTerminalPresent) {
                        
                        /* Unregister other instances */
                        for(int i = 0; i < array.length(); ++i) {                        
                            
                            JSONObject registered = array.getJSONObject(i);
                            DebugUtils.getInstance().log("Unregistering app instance with id " + Integer.toString(registered.getInt("id")));
                            // The DELETE status code is only logged; it is not checked before
                            // moving on to the next client or registering.
                            DebugUtils.getInstance().log("Operetion ended succesfully with code " + Integer.toString(this.unregisterRequest(registered.getInt("id"))));
                        }
                        
                        // The POST goes to the base URL, and the "id" in the reply becomes
                        // clientID for later refreshes and unregistering.
                        this.statusRefreshRequest(true);
                        this.isAlreadyRegistered = true;
                    }
                    
                    /* Otherwise this instance stays unregistered */
                }
                
                // Runs even when this instance stayed unregistered; in that case the first timer
                // tick finds isAlreadyRegistered false and stops the timer again.
                this.startRefreshing();
                DebugUtils.getInstance().log("Application registration successful!");
                
                return true;
            } else return true;
        }
        
        /**
         * Unregister current client from the API's clients service.
         */
        public void unregister()
        {
            /* Call unregistering only if client is registered */
            if(this.isApiPresent && this.isAlreadyRegistered) {
            
                // Deletes the entry named by clientID; the flag is cleared only when the request
                // returns, while a failure leaves it to handleWebException, which clears it only
                // for an ErroneousResponseException.
                try {
                    DebugUtils.getInstance().log("Unregistering current app instance...");
                    this.unregisterRequest(this.clientID);
                    this.isAlreadyRegistered = false;
                    DebugUtils.getInstance().log("Unregistered current app instance.");
                } catch(Exception ex) {
                    
                    this.handleWebException(ex);
                }
            }
        }
         
        /**
         * Refresh clients status data.
         */
        public void refreshStatus()
        {            
            // When unregistered, registering already posts the current status, so the method
            // returns without a separate refresh; when tryToRegister throws, the catch logs it and
            // control falls through to the refresh below.
            try {
                
                /* Try to register, if not registered yet */
                if(!this.isAlreadyRegistered) {
                    
                    this.tryToRegister();
                    return;
                    
                    /* Skip refreshing attempt if API is not present */
                } else if(!this.isApiPresent) {
                    return;
                }
                
            } catch(Exception ex) {
                
                this.handleWebException(ex);
            }
            
            // Stopping and restarting the timer around the refresh makes the next periodic tick
            // come a full period after this refresh instead of soon after it.
            this.clientTimer.stop();
            this.refreshStatus(false);
            this.clientTimer.start();
        }
        
        /**
         * Runs statusRefreshRequest(false) on a new thread so the caller, often a session thread
         * or the Swing event thread, is not held by the network; with wait true the caller blocks
         * until it ends, and an interrupted join is ignored.
         */
        private void refreshStatus(boolean wait)
        {
            Thread refresher = new Thread() {
                @Override
                public void run() 
                {
                    try {
                        
                        statusRefreshRequest(false);
                        
                    } catch(Exception ex) {
                        
                        /* Don't care about exceptions, registering will be retried on next refresh operation */
                        handleWebException(ex);
                    }
                }
            };
            
            refresher.start();
            if(wait) {
                try {
                    refresher.join();
                } catch(Exception ex){}
            }
        }
        
        /**
         * Process exception that was thrown during web operation.
         * 
         * @param e exception to process
         */
        private void handleWebException(Exception e)
        {
            // Rethrows to pick a branch by exception type; only an ErroneousResponseException
            // drops registration, other failures are logged and the registration is kept.
            try { 
                throw e;
            } catch(ErroneousResponseException ex) {
                
                DebugUtils.getInstance().log("Client received an exception: " + ex.getMessage());
                DebugUtils.getInstance().log("Registered session will be invalidated!");
                this.isAlreadyRegistered = false;
            } catch(Exception ex) {
                
                DebugUtils.getInstance().log("Client received an exception: " + ex.getMessage());
            }
        }
        
        /**
         * Fetches the clients list; a 404 yields null, a body that is not valid JSON becomes
         * JsResponseException and an I/O failure becomes WebConnectionError.
         */
        private JSONObject getRegisteredClientsRequest() throws JsResponseException, WebConnectionError, ErroneousResponseException
        {
            try {
                
                HttpResponse response = httpUtils.request(Constants.STATUS_ACTUALISATION_URL);
                if(response.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                
                    /* If URL is not found - return null */
                    return null;
                    
                } else {
                
                    /* Return whole response containing list of all registered clients */
                    return response.json();
                }
                
            } catch(JSONException ex) {
                
                throw new JsResponseException(null, "getting registered clients");
            } catch(IOException ex) {
                
                throw new WebConnectionError();
            }
        }
        
        /**
         * Example: id 7 sends DELETE to the clients URL plus "/7" with no body; the HTTP status
         * code is returned to the caller.
         */
        private int unregisterRequest(int id) throws WebConnectionError, ErroneousResponseException
        {
            try {
                
                return httpUtils.request(Constants.STATUS_ACTUALISATION_URL + "/" + Integer.toString(id), null, "DELETE").responseCode;
                
            } catch(IOException ex) {

                throw new WebConnectionError();
            }
        }
        
        /**
         * Refresh / Register client status on the server API.
         * @param register if true, server will try to register current client itself, if false, server will refresh status of client with already assigned ID
         * @return response data obtained from server
         */
        private JSONObject statusRefreshRequest(boolean register) throws ErroneousResponseException, JsResponseException, WebConnectionError, Warning
        {
            // isActive is cleared first in stopWorking, so from then on no status is posted, and
            // the Warning reaches the caller instead.
            if(!isActive) 
                throw new Warning("Can't register session - the application is shutting down!");
            
            try {
                
                /* Prepare clients status data */
                JSONObject body = new JSONObject();
                // card_number is the cached serial, an empty string until prepareTerminalAndCard
                // has read it; busy mirrors operationInProgress at the moment the body is built.
                body.put("card_inserted", isCardPresent);
                body.put("reader_connected", isTerminalPresent);
                body.put("busy", operationInProgress);
                body.put("card_number", cardSerialNumber);
                body.put("name", applicationName);
                body.put("version", applicationVersion);
                
                /* Send clients status data */
                HttpResponse response = httpUtils.request(
                        
                        Constants.STATUS_ACTUALISATION_URL + (register ? "" : "/" + Integer.toString(this.clientID)),
                        body.toString(),
                        "POST",
                        Constants.STATUS_ACTUALISATION_PROPERTIES
                );
                
                /* Get server response data */
                JSONObject container = response.json();
                // The reply is parsed again for its "id"; a reply without an integer "id" raises
                // JSONException, which surfaces as JsResponseException.
                this.clientID = response.json().getInt("id");
                
                return container;
                
            } catch(JSONException ex) {

                throw new JsResponseException(null, "status refresh request");
            } catch(IOException ex) {
                
                throw new WebConnectionError();
            }
        }   
    }
    
    /* Webclient periods */
    
    /* Period of time between each operation status request */
    private final int statusRequestDelay = 2000;
    /* Period of time between each session iteration */
    private final int defaultSessionInterval = 1000;
    /* Period of time for which session is paused after an operation ends */
    private final int operationInterval = 5000;
    /* Period of time given to user for reacting on key actions */
    private final int timeForUserAction = 500;
    /* Period of time after which timer session will inhibit */
    private final int timeUntilSleep = 3600000;
    /* Time that each shorter than standard session interval is set for */
    private final int shortNotice = 2500;
    /* Time period used for static clients status refreshing */
    private final int statusActualizationTimeout = 180000;
    /* Maximum time span without communication before operation is interrupted */
    private final int operationTimeout = 190000;
    
    /**
     * Username of the last successful log-in whose name differed from the stored one; reused with
     * the stored password for the automatic re-login after a 403 reply.
     */
    private String currentUserLogin;
    /**
     * Holds the password between log-ins; getDecodedPassword hands out a char array that
     * handleSessionException zeroes after each re-login attempt.
     */
    private PasswordContainer currentUserPassword;
    /**
     * "device" value of the claimed task's request; it forms the path of the APDU dequeue, commit
     * and response URLs.
     */
    private String gpsID;
    /**
     * requestID is the "id" of the first queued task and addresses the task and its status URL;
     * currentSeqnum comes from the dequeued packet and is echoed back with the card's answer.
     */
    private int requestID, currentSeqnum;
    /**
     * Hex string of the last dequeued packet; its first byte is a reset flag and the rest is sent
     * to the card.
     */
    private String requestAPDU;
    
    /**
     * Volatile because the session thread, the Swing event thread and status refresh threads read
     * and write them; isActive ends the session loop, operationInProgress pauses the watchdog and
     * feeds the "busy" field.
     */
    private volatile boolean isActive, operationInProgress;
    /**
     * Presence of card and reader as last determined; reported to the server and compared by
     * checkStatus to decide on a refresh.
     */
    private boolean isCardPresent, isTerminalPresent;
    private boolean isLoggedIn;
    /**
     * The was*Logged flags keep the same missing-reader, missing-card or refused-registration
     * message from repeating every cycle; sessionErrorHandled true means the current state message
     * is already shown, false makes the next successful step show it again; connectionErrorHandled
     * false after a connection error delays that message by one cycle.
     */
    private boolean wasClientRegistrationFailureLogged, wasMissingTerminalLogged, wasMissingCardLogged, sessionErrorHandled, connectionErrorHandled;
    /**
     * cancelCurrentOperation, set for an invalid packet, makes the next loop pass report an error
     * and end; stackedAPDU is true from dequeue until the server accepts the card's answer, so a
     * failed send retries the same packet without dequeuing another.
     */
    private boolean cancelCurrentOperation, stackedAPDU;
    /**
     * canSleep allows sleep mode after long inactivity; wasCardChecked makes the company-card
     * check run once per prepared terminal.
     */
    private boolean canSleep, wasCardChecked;
    
    /**
     * Added to inactivityTime on each session timer tick and kept equal to the timer delay by
     * setNewSessionInterval.
     */
    private int currentSessionInterval;
    /**
     * Accumulated idle milliseconds; with the 1000 ms interval, sleep mode starts after 3600 idle
     * ticks, i.e. 3600000 ms.
     */
    private int inactivityTime;
    
    /**
     * Name of the reader this instance uses and holds locked in instancesDb; null means a reader
     * has to be chosen and locked again.
     */
    private String assignedTerminalName;
    /**
     * Serial of the inserted card; an empty string means it still has to be read, and it ends the
     * queued-task URL.
     */
    private String cardSerialNumber;
    
    /**
     * Assigned only in runSession; null until the first session has been started.
     */
    private Thread currentSession;
    /**
     * Reader used by the running session; null makes the operation loop prepare terminal and card
     * again.
     */
    private CardTerminal sessionTerminal;
    private StatusActualizationClient statusClient;
    
    /**
     * The session timer and the operation timeout timer share this class as listener and are told
     * apart by event source; the watchdog timer has its own listener.
     */
    private Timer sessionTimer;
    private Timer terminalWatchdogTimer;
    private Timer operationTimeoutTimer;
    private MessageListener listener;
    /**
     * Shared store used to lock a reader for this instance and to serialize serial-number reads
     * across instances.
     */
    private CrossInstanceDatabase instancesDb;
    private HttpUtils httpUtils;

    /**
     * Splits the URL at its first slash into host and context path: "srv/api/v1" gives host "srv"
     * and context "/api/v1", while "srv" alone gives an empty context.
     */
    public HTTPSClient(String url, String port, int connectionTimeout, boolean useSSL, boolean allowSleepMode, String applicationVersion, String applicationName, CrossInstanceDatabase instancesDb, String language) 
    {
        String[] url_parts = url.split("/", 2); 
        final String contextPath = url_parts.length > 1 ?  "/" + url_parts[1] : "";
        
        this.applicationVersion = applicationVersion;
        this.applicationName = applicationName;

        this.instancesDb = instancesDb;
        this.assignedTerminalName = null;
        this.cardSerialNumber = "";
        
        this.wasClientRegistrationFailureLogged = false;
        this.wasMissingCardLogged = false;
        this.wasMissingTerminalLogged = false;
        this.stackedAPDU = false;
        this.sessionErrorHandled = false;
        this.operationInProgress = false;
        this.isLoggedIn = false;
        this.isActive = false;
        this.canSleep = allowSleepMode;
        // Starts true so that, with sessionErrorHandled false, the first successful cycle shows
        // the standing-by message.
        this.connectionErrorHandled = true;
        
        this.currentSessionInterval = defaultSessionInterval;
        this.inactivityTime = 0;
        this.requestID = 0;
        this.currentUserLogin = "";
        this.currentUserPassword = new PasswordContainer();
        // Created after the outer fields it reads are set; its own timer is not started here.
        this.statusClient = new StatusActualizationClient();
        
        // A port that is not a number, such as an empty string, falls back to -1 in the HttpUtils
        // constructor.
        try {
            httpUtils = new HttpUtils(connectionTimeout, url_parts[0], language, useSSL, Integer.parseInt(port), contextPath);
        } catch(NumberFormatException e) {
            httpUtils = new HttpUtils(connectionTimeout, url_parts[0], language, useSSL, -1, contextPath);
        }
        
        // Installs a JVM-wide cookie store, so java.net URL connections keep and resend cookies,
        // such as those set at log-in, across requests.
        CookieHandler.setDefault(new CookieManager());    

        // The watchdog timer is created with the session interval and is stopped by
        // setNewSessionInterval.
        this.sessionTimer = new Timer(this.defaultSessionInterval, this);
        this.terminalWatchdogTimer = new Timer(this.defaultSessionInterval, new TerminalWatchdog());
        // Fires once operationTimeout milliseconds pass after its last start without a stop, which
        // actionPerformed turns into an error cancellation.
        this.operationTimeoutTimer = new Timer(this.operationTimeout, this);
    }
    
    /**
    * Allow object to communicate with main GUI component.
    */
    public void setListener(MessageListener listener)
    {
        // Must be set before startWorking, since session and timer code call the listener
        // directly.
        this.listener = listener;
    }
    
    /**
     * Start HTTPS client work session. 
     */
    public void startWorking()
    {
        // Presence flags are reset to false, matching the status client's remembered values, so
        // the first checkStatus sends nothing until a card or reader is actually found.
        this.isActive = true;
        this.wasClientRegistrationFailureLogged = false;
        this.wasMissingTerminalLogged = false;
        this.wasMissingCardLogged = false;
        this.sessionErrorHandled = false;
        this.isCardPresent = false;
        this.isTerminalPresent = false;
        // The timer only restarts sessions later; runSession below starts the first one at once.
        this.sessionTimer.start();
        
        runSession();
    }
    
    /**
     * Stop HTTPS client work session.
     * @param reason reason passed on when interrupting the running session
     */
    public void stopWorking(String reason)
    {
        // Clearing isActive first stops status posts and makes the session loop exit at its next
        // check; the session is then interrupted and joined, and a running operation is cancelled
        // on the server, before this instance is unregistered.
        this.isActive = false;
        this.sessionTimer.stop();
        this.statusClient.stopRefreshing();
        
        /* If current session is active, interrupt it */
        if(this.currentSession != null && this.currentSession.isAlive()) {
            this.interruptSession(reason, false);
        }
        
        this.statusClient.unregister();
    }
    
    /**
     * True while a session thread runs; set under the object lock in runSession and cleared by
     * that thread's finally block, so at most one session starts at a time.
     */
    private boolean session_running = false;
    private void runSession() 
    {
        // Does nothing when inactive, for example after sleep mode cleared isActive through
        // setNewSessionInterval.
        if(this.isActive) {
            Thread session = new Thread() 
            {
                @Override
                public void run() 
                {
                    // An InterruptedException is the normal stop path from interruptSession; I/O
                    // and null-pointer failures end the session with a connection error message.
                    try { 
                        DebugUtils.getInstance().log("Session start: " + Thread.currentThread().getName());
                        startSession(); 
                    } catch(InterruptedException ex) {
                        
                        DebugUtils.getInstance().log("Received halt signal - exiting session loop");
                    } catch(IOException | NullPointerException ex) { 
                        
                        DebugUtils.getInstance().log("Session has been interrupted by exception:" + ex);
                        listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("connectionErrorMessage"), MessageListener.ERROR);
                    } finally {
                        try {
                            // The flag is read before being cleared so the status is refreshed
                            // with busy false only when an operation was actually running.
                            boolean updateStatus = operationInProgress;
                            
                            // Stops the timeout so it cannot fire and interrupt a later session
                            // after this one has ended.
                            if(operationTimeoutTimer.isRunning()) {
                                operationTimeoutTimer.stop();
                            }
                            
                            DebugUtils.getInstance().log("Session end:" + Thread.currentThread().getName());
                            
                            operationInProgress = false;
                            
                            if(updateStatus) {
                                statusClient.refreshStatus();
                            }
                        } finally {
                            // Cleared in an inner finally so a failing status refresh cannot leave
                            // the flag set, which would block every later runSession.
                            session_running = false;
                        }
                    }
                }
            };
            
            // Check and set happen under the same lock, so the session timer and the watchdog
            // cannot both start a session.
            synchronized(this) {
                if(!session_running) {
                    session_running = true;
                    // Replaced only here, so currentSession always names the running session.
                    currentSession = session;
                    currentSession.start();
                } else {
                    DebugUtils.getInstance().log("Session run skipped");
                }
            }
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        
        // Only Timers are registered with this listener, so the cast holds.
        Timer source = (Timer) ae.getSource();
        if(source == this.sessionTimer) {
            
            // Idle time counts only when no operation runs and the standing-by state has been
            // shown; error states do not advance toward sleep.
            if(!operationInProgress && sessionErrorHandled) {

                this.inactivityTime += currentSessionInterval;
                if(this.inactivityTime >= timeUntilSleep && canSleep) {
                    
                    DebugUtils.getInstance().log("No operation has been seen for " + timeUntilSleep / 1000 + " seconds - sleep mode on");
                    
                    /* Set low next session interval */
                    this.setNewSessionInterval(defaultSessionInterval, false);
                    this.listener.changeState(State.Sleeping);
                    this.listener.sendMessage(
                            CardApp.getString("informationTitle"), 
                            CardApp.getString("fallingAsleepMessage"), 
                            MessageListener.WARN
                    );
                    
                    // Leaving the clients list lets another instance register and take tasks while
                    // this one sleeps.
                    this.statusClient.unregister();
                }
            }
            
            // Restarts the session when its thread has ended; any exception, for example while
            // currentSession is still null, is ignored until the next tick.
            try {
                if(this.isActive && !currentSession.isAlive()) {
                    this.runSession();
                }
            } catch(Exception ex) {}
        } else if(source == this.operationTimeoutTimer) {
            
            // Stopped first so it fires only once; interruptSession then marks the server task as
            // an error with the given reason.
            this.operationTimeoutTimer.stop();
            this.interruptSession("Communication with tachograph has been lost. Please ensure if device is online and retry.", true);
        }
    }
    
    /**
     * Interrupt current active session and wait for it to end; cancel running operation on server.
     * @param reason status message sent with operation cancellation
     * @param causedByError if true, operation is marked as error, otherwise as cancelled
     */
    private void interruptSession(String reason, boolean causedByError) 
    {
        
        try {
            // Read before interrupting, because the session's finally block clears
            // operationInProgress; join waits for that block to finish.
            boolean cancel = this.operationInProgress;
            
            currentSession.interrupt();
            currentSession.join();
            if(cancel) {
                this.cancelOperationRequest(causedByError, reason);
                // After a cancellation, pauses shortNotice (2500 ms); every failure here,
                // including the Warning for a task already cancelled, is ignored.
                Thread.sleep(shortNotice);
            }
        } catch(Exception ex) {}
    }
    
    /**
     * Do synchronous request tasks when session is active and terminal is on. 
     */
    private void startSession() throws IOException, NullPointerException, InterruptedException
    {
        /* Assure that application is marked as active */
        if(!this.isActive) return;
        
        // Cleared so each session obtains the reader again and re-runs the company-card check.
        sessionTerminal = null;
        wasCardChecked = false;
        
        /* ================== Waiting for operation request from server ================ */
        try {
            
            /* Check current terminal state */
            if(!isTerminalPresent || !isCardPresent) {
                // Attempted before the reader is prepared so an instance without card or reader
                // can still register when the server lists no clients.
                statusClient.tryToRegister();
            }
            // Sends a refresh if the presence flags changed since the last one.
            statusClient.checkStatus();
            
            /* Try to obtain terminal used by current application and lock it */
            this.prepareTerminalAndCard();
            
            /* Register status - only one instance with card inserted can be registered */
            if(!statusClient.tryToRegister()) {
                
                // The refusal message is shown once; later refused sessions only log and return,
                // leaving the session timer to try again.
                if(!wasClientRegistrationFailureLogged)
                {
                    wasClientRegistrationFailureLogged = true;
                    listener.changeState(State.StandingBy);
                    listener.sendMessage(
                            CardApp.getString("errorTitle"), 
                            CardApp.getString("registerFailureMessage"), 
                            MessageListener.ERROR
                    );
                }
                
                DebugUtils.getInstance().log("There is another app instance with access to card card registered on server!");
                return;
            }
            
            // After a refusal has been shown, clearing sessionErrorHandled makes the standing-by
            // message appear again once registration works.
            if(wasClientRegistrationFailureLogged) {
                sessionErrorHandled = false;
            }
            
            wasClientRegistrationFailureLogged = false;
            
            // prepareTerminalAndCard has just set both presence flags, so this reports them if
            // they changed.
            statusClient.checkStatus();
            
            /* Change state to idle */
            if(connectionErrorHandled && !sessionErrorHandled) {
                listener.changeState(State.StandingBy);
                listener.sendMessage(
                        CardApp.getString("informationTitle"), 
                        CardApp.getString("standingByMessage"), 
                        MessageListener.ERROR
                );

                inactivityTime = 0;
                sessionErrorHandled = true;
                wasClientRegistrationFailureLogged = false;
                wasMissingCardLogged = false;
                wasMissingTerminalLogged = false;
            }
            
            connectionErrorHandled = true;
            
            /* Continue only if there are queued tasks */
            if(!getQueuedTaskRequest()) return;
            
            DebugUtils.getInstance().log("Queue task request succeeded");
            
            /* Continue only if there is an operation of correct type */
            if(!getOperationDataRequest()) return;
            
            DebugUtils.getInstance().log("Operation data request succeeded");
            
        } catch(Warning w) {
            
            DebugUtils.getInstance().log(w.toString());
            return;
        } catch(Exception ex) {
            
            this.handleSessionException(ex);
            return;
        }
        
        /* ================== Operation started ================== */
        this.cancelCurrentOperation = false;
        this.operationInProgress = true;
        this.sessionErrorHandled = false;
        this.operationTimeoutTimer.start();
        this.statusClient.refreshStatus();
                
        /* ================== Operation go on ================== */
        while(true) {    
            
            try {
                
                /* If any error occurred in previous iteration, interrupt while loop */
                if(cancelCurrentOperation) {
                    
                    // The error is reported to the server, then a pause of operationInterval (5000
                    // ms) passes before the session ends.
                    this.cancelOperationRequest(true, "Received incorrect APDU packet!");
                    Thread.sleep(operationInterval);
                    return;
                }

                /* Card may have changed, get terminal and card again if needed */
                if(sessionTerminal == null) {
                    // A handler cleared sessionTerminal, so the reader is chosen and the card read
                    // again, and any change is reported.
                    this.prepareTerminalAndCard();
                    statusClient.checkStatus();
                }

                try {
                    /* Check is card present  */
                    if(!sessionTerminal.isCardPresent()) {
                        throw new CardNotFoundException();
                    }
                } catch(CardException ex) { 

                    throw new TerminalNotFoundException();
                }

                if(!wasCardChecked) {
                    // Runs once per prepared terminal; a card that is not a company card is
                    // handled like a missing card.
                    if(new TM().hasCompanyCard(sessionTerminal, CardReader.requireCompanyCard)) {
                        wasCardChecked = true;
                    } else {
                        throw new CardNotFoundException();
                    }
                }

                // Shown once per operation, or again after an error reset sessionErrorHandled.
                if(connectionErrorHandled && !sessionErrorHandled) {
                    listener.changeState(State.Authenticating);
                    listener.sendMessage(
                            CardApp.getString("informationTitle"), 
                            CardApp.getString("operationBegunMessage"), 
                            MessageListener.WARN
                    );
                    sessionErrorHandled = true;
                }

                connectionErrorHandled = true;

                // While another client with a card keeps this one from registering, the status is
                // asked again after the same pause as an empty packet queue.
                if(!statusClient.tryToRegister()) {
                    Thread.sleep(statusRequestDelay);
                    continue;
                }

                /* Negative status ends the operation, zero means no APDU packets available yet */
                int packetStatus = this.getOperationStatusRequest();
                // Example: a status of "ready" gives -1 and ends the loop as a success; an
                // "apdu_count" of 0 waits statusRequestDelay (2000 ms) and polls again.
                if(packetStatus < 0) {
                    break;
                }
                if(packetStatus == 0) {
                    Thread.sleep(statusRequestDelay);
                    continue;
                }

                /* Dequeue new packet only if previous one was already answered */
                if(!stackedAPDU) {
                    // Timeout stops once a packet is dequeued and restarts only after the card's
                    // answer is accepted, so a failed send keeps it stopped while the same packet
                    // is retried.
                    this.dequeueRequest();
                    this.operationTimeoutTimer.stop();
                    DebugUtils.getInstance().log("Dequeue request succeeded\n            APDU packet is: " + requestAPDU
                            + "\n            Packet seqnum is: " + currentSeqnum);
                    // The commit follows the dequeue, and both happen before the packet is run on
                    // the card.
                    this.commitRequest();
                    DebugUtils.getInstance().log("Commit request succeeded");
                }

                // Runs the stacked packet on the card and posts the answer; on success stackedAPDU
                // becomes false, so the next pass dequeues a new packet.
                this.sendCardResponseRequest(sessionTerminal);
                this.operationTimeoutTimer.start();
                DebugUtils.getInstance().log("Card response request succeeded");
                Thread.sleep(statusRequestDelay);

            } catch(InvalidAPDUException ex) {
                
                // The bad packet is dropped and cancelCurrentOperation makes the next pass report
                // an error and end the session.
                stackedAPDU = false;
                sessionErrorHandled = false;
                cancelCurrentOperation = true;
                DebugUtils.getInstance().log("Invalid APDU sent to card; APDU content: " + requestAPDU);
                listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("invalidApduExceptionMessage"), MessageListener.ERROR);
            } catch(Exception ex) {
                
                // True only for a server-side cancel or error, which ends the session; other
                // handled failures keep the loop going; an InterruptedException passes straight
                // out of this call.
                if(this.handleSessionException(ex)) {
                    return;
                }
            }
            
            // Ends the loop after stopWorking or sleep mode cleared isActive.
            if(!isActive) {
                return;
            }
        }
        
        // Reached only through the break for a finished status such as "ready" or "transferring".
        DebugUtils.getInstance().log("Session successfully completed");
        
        /* Operation ended succesfully */
        listener.changeState(State.StandingBy);
        listener.sendMessage(
                CardApp.getString("informationTitle"), 
                CardApp.getString("operationCompleteMessage"), 
                MessageListener.INFO
        );
        // Pauses operationInterval (5000 ms) so the completion message stays visible before the
        // next session starts.
        Thread.sleep(operationInterval);
        
        /* Return to regular operation interval */
        setNewSessionInterval(defaultSessionInterval);
        // Cleared so the next session shows the standing-by message again.
        sessionErrorHandled = false;
    }
    
    private void prepareTerminalAndCard() 
            throws CardException, CardNotFoundException, CardTerminalDriverException, InvalidAPDUException, TerminalNotFoundException
    {
        /* Choose terminal, if none was previously chosen */
        if (this.assignedTerminalName == null) {

            // Any reader lock held from before is released before choosing; the chosen name may be
            // null.
            instancesDb.unlockCardReader();
            this.assignedTerminalName = CardApp.getChosenCarTerminalName(instancesDb);

            if (this.assignedTerminalName != null) {
                // Calls lockCardReader in a loop with no pause until it returns true.
                while (true) {
                    if (instancesDb.lockCardReader(this.assignedTerminalName)) {
                        break;
                    }
                }
            }
        }

        /* Get terminal from TM */
        sessionTerminal = new TM().getTerminalByName(this.assignedTerminalName);
        isTerminalPresent = true;

        // The serial is read only while unknown, under a lock shared by all instances that is
        // released in finally even when the read fails.
        if (this.cardSerialNumber.isEmpty()) {
            try {
                instancesDb.acquireReadersGlobalLock();
                cardSerialNumber = new TM().getCardSerialNumber(sessionTerminal, CardReader.requireCompanyCard);
            } finally {
                instancesDb.freeReadersGlobalLock();
            }
        }

        /* Check whether card is inserted and works */
        CardReader.lookForCard(sessionTerminal);

        isCardPresent = true;
        wasCardChecked = true;
    }
    
    /**
     * Returns true only when the server reports the operation cancelled or failed, which tells the
     * loop to end the session. An interrupted pause is passed on and ends the session too. For
     * every other exception, the loop goes on after the pause. Card and terminal errors clear the
     * cached serial; those that may mean a different reader also clear the chosen terminal name.
     */
    private boolean handleSessionException(Exception e) throws InterruptedException
    {
        try {
            // Rethrows to branch by type; the InterruptedException branch must come before the
            // catch-all so that a stop signal is passed on and not treated as an unknown error.
            throw e;
        } catch(CardException ex) {
            
            DebugUtils.getInstance().log("CardException: " + ex);
            listener.changeState(State.MissingCard);
            listener.sendMessage(
                    CardApp.getString("errorTitle"), 
                    CardApp.getString("cardExceptionMessage"), 
                    MessageListener.ERROR
            );
            // A card error forgets the serial, the reader and its name, so the next pass chooses
            // and locks a reader again.
            cardSerialNumber = "";
            sessionTerminal = null;
            assignedTerminalName = null;
            sessionErrorHandled = false;
            wasCardChecked = false;
            isTerminalPresent = false;
            isCardPresent = false;
            Thread.sleep(timeForUserAction);
        } catch(TerminalNotFoundException ex) {
            
            // The message and its flag updates happen once per absence; the flag clearing below
            // runs every time.
            if(!wasMissingTerminalLogged) {
                
                DebugUtils.getInstance().log("No terminal found!");
                listener.changeState(State.MissingTerminal);
                listener.sendMessage(
                        CardApp.getString("errorTitle"), 
                        CardApp.getString("terminalNotFoundExceptionMessage"), 
                        MessageListener.ERROR
                );
                
                wasMissingCardLogged = false;
                sessionErrorHandled = false;
                wasMissingTerminalLogged = true;
            }
            
            // The reader name is cleared too, so a reader plugged in under another name can be
            // picked up.
            cardSerialNumber = "";
            sessionTerminal = null;
            assignedTerminalName = null;
            wasCardChecked = false;
            isTerminalPresent = false;
            isCardPresent = false;
            Thread.sleep(timeForUserAction);
        } catch(CardNotFoundException ex) { 
            
            if(!wasMissingCardLogged) {
                
                DebugUtils.getInstance().log("Company card not found!");
                listener.changeState(State.MissingCard);
                listener.sendMessage(
                        CardApp.getString("errorTitle"), 
                        CardApp.getString("cardNotFoundExceptionMessage"), 
                        MessageListener.ERROR
                );
                
                wasMissingTerminalLogged = false;
                sessionErrorHandled = false;
                wasMissingCardLogged = true;
            }
            
            // The reader name is kept, so the same reader is polled again for a card.
            isCardPresent = false;
            wasCardChecked = false;
            cardSerialNumber = "";
            sessionTerminal = null;
            Thread.sleep(timeForUserAction);
            
        } catch(CardTerminalDriverException ex) {
            
            DebugUtils.getInstance().log("Card terminal driver failure!");
            listener.changeState(State.MissingTerminal);
            listener.sendMessage(
                    CardApp.getString("errorTitle"), 
                    CardApp.getString("carTerminalDriverErrorMessage"), 
                    MessageListener.ERROR
            );
            
            // A driver failure keeps the reader name and sessionTerminal, so the next pass tries
            // the same reader again.
            wasMissingTerminalLogged = false;
            wasMissingCardLogged = false;
            sessionErrorHandled = false;
            wasCardChecked = false;
            isTerminalPresent = false;
            isCardPresent = false;
            cardSerialNumber = "";
            Thread.sleep(timeForUserAction);
            
        } catch(ErroneousResponseException ex) {
            
            DebugUtils.getInstance().log("Incorrect response code for " + ex.requestType + " operation: " + ex.statusCode);
            listener.sendMessage(CardApp.getString("errorTitle"), ex.getMessage(), MessageListener.ERROR);
            sessionErrorHandled = false;
            Thread.sleep(shortNotice);
            
            // On 403 the stored credentials are replayed once; the decoded password copy is zeroed
            // whether the re-login succeeds or fails.
            if(ex.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                
                /* Re-log if possible */
                char[] password = currentUserPassword.getDecodedPassword();
                DebugUtils.getInstance().log("Trying to re-log in...");

                try {
                    
                    this.logInRequest(currentUserLogin, password);
                    
                    for(int i = 0; i < password.length; ++i) {
                        password[i] = 0;
                    }
                    
                } catch(Exception exc) {
                    
                    DebugUtils.getInstance().log("Unable to re-log in!");
                    for(int i = 0; i < password.length; ++i) {
                        password[i] = 0;
                    }
                }
            }
        } catch(JsResponseException ex) {
            
            DebugUtils.getInstance().log(ex.getMessage());
            listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("responseFormatExceptionMessage"), MessageListener.ERROR);
            sessionErrorHandled = false;
            Thread.sleep(shortNotice);
        } catch(OperationStatusException ex) {
            
            // A cancelled or failed task returns to standing by, pauses 5000 ms and restores the
            // default interval; returning true ends the session loop.
            listener.changeState(State.StandingBy);
            listener.sendMessage(CardApp.getString("errorTitle"), ex.getMessage(), MessageListener.ERROR);
            DebugUtils.getInstance().log("Operation ended with status \"" + ex.status + "\"");
            sessionErrorHandled = false;
            Thread.sleep(operationInterval);
            this.setNewSessionInterval(defaultSessionInterval);
            return true;
        } catch(WebConnectionError ex) {
            
            DebugUtils.getInstance().log("Unable to establish connection!");
            // connectionErrorHandled false suppresses the standing-by and authenticating messages
            // for one cycle after the connection returns.
            listener.changeState(State.NotConnected);
            listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("webConnectionErrorMessage"), MessageListener.ERROR);
            Thread.sleep(shortNotice);
            this.setNewSessionInterval(defaultSessionInterval);
            sessionErrorHandled = false;
            connectionErrorHandled = false;
        } catch(Warning w) {
            
            // Warnings are only logged and the loop continues after them.
            DebugUtils.getInstance().log(w.getMessage());
        } catch(InterruptedException ex) {
            
            // An interrupted pause is the halt signal of stopWorking or the operation timeout.
            throw ex;
        } catch(Exception ex) {
            
            // The stack trace is written into a string so it can go into the debug log together
            // with the message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            DebugUtils.getInstance().log("Unknown exception:\n" + ex + "\nStack trace:\n" + sw.toString());
            listener.sendMessage(
                    CardApp.getString("errorTitle"), 
                    CardApp.getString("unknownExceptionMessage") + ex.getMessage(), 
                    MessageListener.ERROR
            );
            sessionErrorHandled = false;
            Thread.sleep(shortNotice);
        }
        
        return false;
    }
    
    /**
     * Try to automatically log in using provided username and password.
     * @throws WebConnectionError
     * @throws LogInDataException
     * @throws JsResponseException
     * @throws LogInLimitOutException
     * @throws ErroneousResponseException
     */
    public void logInRequest(String username, char[] password) 
            throws WebConnectionError, LogInDataException, JsResponseException, LogInLimitOutException, ErroneousResponseException
    {
        try {
            
            // Both fields are URL-encoded as UTF-8 into a form body; the password passes through a
            // String to be encoded.
            String data = String.format("username=%s&password=%s",
                URLEncoder.encode(username, StandardCharsets.UTF_8.name()),
                URLEncoder.encode(new String(password), StandardCharsets.UTF_8.name())
            );
            HttpResponse response = httpUtils.request(Constants.LOG_IN_URL, data, "POST", Constants.LOG_IN_PROPERTIES);
            JSONObject container = response.json();

            // A "message" equal to "ok" in any case means success; one exact text means the try
            // limit was reached, and any other text means wrong credentials.
            if(!container.getString("message").toLowerCase().equals("ok")) {
                if(container.getString("message").equals("Your limit of tries is achieved, try again later")) {
                    throw new LogInLimitOutException();
                } else {
                    throw new LogInDataException();
                }
            } else {
                DebugUtils.getInstance().log("Successfully logged in");
                this.isLoggedIn = true;
            }
        } catch(JSONException ex) {
            throw new JsResponseException(null, "logging in");
        } catch(IOException ex) {
            throw new WebConnectionError();
        }
        
        // Credentials are stored only after a successful log-in and only for a new username; for
        // the same username the stored password stays as it is.
        if(!this.currentUserLogin.equals(username)) {
            this.currentUserLogin = username;
            this.currentUserPassword.setDecodedPassword(password);
        }        
    }
    
    /**
     * Send log out request to server.
     */
    public void logOutRequest(String reason)
    {
        // The session is stopped even when not logged in; the log-out request is sent only when
        // logged in.
        this.stopWorking(reason);
        
        if(!this.isLoggedIn) return;
        
        try {
            // Any failure of the log-out request is ignored, and the flag is cleared regardless.
            httpUtils.request(Constants.LOG_OUT_URL);
            DebugUtils.getInstance().log("Successfully logged out");
        } catch(Exception ex) {}
        
        this.isLoggedIn = false;
    }
    
    /**
     * Get latest version of application from the webservice.
     * @return latest version string
     */
    public String getLatestAppVersionRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException
    {
        try {
            
            // The current version is appended to the query as it is, without URL encoding.
            HttpResponse response = httpUtils.request(
                    Constants.GET_LATEST_APP_VERSION_URL + "?current_version=" + applicationVersion
            );
            
            return response.json().getString("latest_app_version");
            
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "getting latest application version");
        } catch(IOException ex) {
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * Time in milliseconds of the last queued-task fetch; 0 lets the first call go through.
     */
    private long lastQueueGet = 0;
    
    /**
     * Get device ID and request ID of first task from queued tasks list at function's thread. 
     * 
     * @return true, if queued task request succeeded, false otherwise
     */
    private boolean getQueuedTaskRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException
    {
        // Example: a fetch at t blocks calls at t+30 s, and the call at t+51 s fetches again; the
        // time is stored before the request, so a failed fetch also waits 50 s.
        if (System.currentTimeMillis() - lastQueueGet > TimeUnit.SECONDS.toMillis(50)) {
            lastQueueGet = System.currentTimeMillis();
        } else {
            return false;
        }
        
        try {

            HttpResponse response = httpUtils.request(
                    Constants.API_URL + Constants.GET_QUEUED_TASK_URL + this.cardSerialNumber
            );
            
            JSONObject container = response.json();
            JSONArray items = container.getJSONArray("items");
            
            /* Check if there are no queued tasks */
            if(items.isEmpty()) {
                return false;
            }
            
            // Only the first queued item is used; its request's device and its id select the task
            // handled by this session.
            JSONObject firstItem = items.getJSONObject(0);
            JSONObject firstItemRequest = firstItem.getJSONObject("request");
            
            /* Save device ID */
            this.gpsID = firstItemRequest.getString("device");
            
            /* Save queued task ID */
            this.requestID = firstItem.getInt("id");
            
            return true;
            
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "fetching queued task");
        } catch(IOException ex) { 
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * Get data of fetched task from server and authorize operation.
     * 
     * @return true, if there is a task to handle and authorization was succesful;
     *         false, if current task is already being handled
     */
    private boolean getOperationDataRequest() 
            throws WebConnectionError, JsResponseException, ErroneousResponseException, OperationStatusException, Warning
    {
        try {

            /* Get operation data using proper request ID */
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.REQUESTS_URL + Integer.toString(this.requestID));
            JSONObject operation = response.json();

            /* Check status of operation */
            if (!operation.getString("status").equals("queued")) {
                /* If it is cancelled or already running on other station - don't execute this operation and get next item from queue */
                throw new Warning(
                        "Can't begin operation authorization due to its incorrect status (expected: \"queued\", was: \""
                        + operation.getString("status") + "\")!"
                );
            } else if (operation.getString("status").equals("cancelled")) {
                throw new OperationStatusException(CardApp.getString("operationCancelledExceptionMessage"), operation.getString("status"));
            } else if (operation.getString("status").equals("error")) {
                throw new OperationStatusException(CardApp.getString("operationAuthorizationErrorMessage"), operation.getString("status"));
            }

            /* Update data of the same operation */
            operation.put("status", "authorization");

            HttpResponse response2 = httpUtils.request(
                    Constants.API_URL + Constants.REQUESTS_URL + Integer.toString(requestID),
                    operation.toString(),
                    "POST",
                    Constants.JSON_POST_PROPERTIES
            );
            JSONObject operation2 = response2.json();
            if (!operation2.getString("status").equals("authorization")) {
                throw new Warning("Operation data request failed; \"status\" in response is: " + operation2.getString("status") + ", should be: authorization");
            }

            return true;

        } catch (JSONException ex) {

            throw new JsResponseException(null, "manipulating operation data");
        } catch (IOException ex) {

            throw new WebConnectionError();
        }
    }
    
    /**
     * Get last operation status from web service.
     * @return number of APDUs avaiable to dequeue; if zero, operation is pending; if less than zero, it is ended with status other than "waiting for authorization"
     */
    private int getOperationStatusRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException, OperationStatusException
    {
        try {
            
            // The status URL is built from requestID, while packets are addressed by gpsID.
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.APDU_URL + Integer.toString(this.requestID) + Constants.STATUS_URL);
            JSONObject container = response.json();
            
            // The count is read before the status, so a reply without "apdu_count" fails with
            // JsResponseException even for a finished task.
            int apduCount = container.getInt("apdu_count");
            JSONObject request = container.getJSONObject("request");

            /* Obtain status of operation */
            if(request.getString("status").equalsIgnoreCase("transfering") || 
               request.getString("status").equalsIgnoreCase("transferring") ||
               request.getString("status").equalsIgnoreCase("ready")) {
                
                DebugUtils.getInstance().log("Operation ended with status \"" + request.getString("status") + "\"");
                return -1;
            } else if(request.getString("status").equalsIgnoreCase("cancelled")) {
                throw new OperationStatusException(CardApp.getString("operationCancelledExceptionMessage"), request.getString("status"));
            } else if(request.getString("status").equalsIgnoreCase("error")) {
                throw new OperationStatusException(CardApp.getString("operationAuthorizationErrorMessage"), request.getString("status"));
            }
            
            DebugUtils.getInstance().log("Checking operation status - APDU packets available: " + apduCount);
            
            return apduCount;
            
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "getting operation status");
        } catch(IOException ex) {
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * Dequeue APDU packet from server and assign it to local variables.
     */
    private void dequeueRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException
    {
        try {
            
            // Posts an empty JSON object and stores the packet's hex body and seqnum; stackedAPDU
            // marks it as not yet answered.
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.APDU_URL + this.gpsID + Constants.DEQUEUE_APDU_URL, "{}", "POST", Constants.JSON_POST_PROPERTIES);
            JSONObject container = response.json();
            
            JSONObject packet = container.getJSONObject("packet");
            this.requestAPDU = packet.getString("body");
            this.currentSeqnum = packet.getInt("seqnum");
            this.stackedAPDU = true;
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "dequeuing APDU packet");
        } catch(IOException ex) {
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * Do commit request.
     */
    private void commitRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException
    {
        try {
            
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.APDU_URL + this.gpsID + Constants.COMMIT_URL, "{}", "POST", Constants.JSON_POST_PROPERTIES);            
            JSONObject container = response.json();
            
            // Compared ignoring case, so "ok" also passes; any other status raises
            // JsResponseException with the received value.
            if(!container.getString("status").equalsIgnoreCase("OK")) { 
                throw new JsResponseException("Commit request failed; \"status\" in response should be: OK; is: " + container.getString("status"));
            }
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "commiting APDU packet");
        } catch(IOException ex) {
            throw new WebConnectionError();
        }
    }
    
    /**
     * 1. Obtain card's response using PC card reader.
     * 2. Send card response to server.
     */
    private void sendCardResponseRequest(CardTerminal terminal) 
            throws WebConnectionError, JsResponseException, CardNotFoundException, TerminalNotFoundException, InvalidAPDUException, CardException, ErroneousResponseException, Warning
    {
        try {
            
            /* Check if APDU exists in proper format */
            if(this.requestAPDU == null || this.requestAPDU.length() < 4 || this.requestAPDU.length() % 2 != 0) {
                throw new InvalidAPDUException();
            }
            
            // A first byte of 0x01 resets the card before the packet is sent; any other value
            // sends the packet without a reset.
            if(Utils.HexStringToBytes(this.requestAPDU)[0] == 0x01) {
                new TM().resetCard(terminal);
            }

            JSONObject body = new JSONObject();
            
            /* Send APDU packet skipping its first byte, which only flags a card reset */
            body.put("packet", new TM().transceiveAPDU(terminal, this.requestAPDU.substring(2, this.requestAPDU.length())));
            // seqnum is sent as a string, copied from the dequeued packet.
            body.put("seqnum", Integer.toString(this.currentSeqnum));
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.APDU_URL + this.gpsID, body.toString(), "POST", Constants.JSON_POST_PROPERTIES);
            
            JSONObject container = response.json();
            // On any status other than OK (in any case), stackedAPDU stays true and the same
            // packet is run and sent again on the next pass.
            if(!container.getString("status").equalsIgnoreCase("OK")) {
                
                throw new Warning
                ("Card response request failed; \"status\" in response should be: OK; is: " + container.getString("status"));
            }
            
            this.stackedAPDU = false;
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "sending company card's response");
        } catch(IOException ex) { 
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * Send cancel operation request.
     */
    public void cancelOperationRequest(boolean causedByError, String reason) 
            throws WebConnectionError, ErroneousResponseException, JsResponseException, Warning
    {
        try {

            // causedByError picks the status written: true for timeouts and invalid packets gives
            // "error", false for a user stop gives "cancelled".
            String expectedStatus = causedByError ? "error" : "cancelled";
            
            /* Get operation data */
            HttpResponse response = httpUtils.request(Constants.API_URL + Constants.REQUESTS_URL + Integer.toString(this.requestID));
            JSONObject operation = response.json();
            
            /* Check status of operation */
            if (operation.getString("status").equalsIgnoreCase("cancelled") ||
                operation.getString("status").equalsIgnoreCase("error")) {
                throw new Warning("Can't cancell operation - it is already cancelled!");
            }
        
            /* Update data of the same operation */
            operation.put("status", expectedStatus);
            // The reason travels to the server as "status_message" on the same task object.
            operation.put("status_message", reason);
            
            HttpResponse response2 = httpUtils.request(Constants.API_URL + Constants.REQUESTS_URL + Integer.toString(this.requestID), operation.toString(), "POST", Constants.JSON_POST_PROPERTIES);
            JSONObject operation2 = response2.json();
            // The reply must echo the written status exactly, or a Warning is thrown and no
            // message is shown.
            if(!operation2.getString("status").equals(expectedStatus)) {
                throw new Warning("Operation cancel request failed; \"status\" in response is: " + operation2.getString("status") + ", should be: " + expectedStatus);
            }

            DebugUtils.getInstance().log("Operation authorization cancelled!");

            listener.sendMessage(
                    CardApp.getString("informationTitle"), 
                    CardApp.getString("operationCancelledExceptionMessage"), 
                    MessageListener.ERROR
            );
            
            // Cleared so the next session shows the standing-by message again.
            sessionErrorHandled = false;
            
        } catch(JSONException ex) {
            
            throw new JsResponseException(null, "cancelling operation" + (causedByError ? " caused by error occurrence" : ""));
        } catch(IOException ex) {
            
            throw new WebConnectionError();
        }
    }
    
    /**
     * True from the start of an operation until the session thread's finally block ends it.
     */
    public boolean inProgress()
    {
        return this.operationInProgress;
    }
    
    public boolean isLoggedIn()
    {
        return this.isLoggedIn;
    }
    
    public String getCurrentUsername()
    {
        return this.currentUserLogin;
    }
    
    private void setNewSessionInterval(int newInterval)
    {
        this.setNewSessionInterval(newInterval, true);
    }
    
    /**
     * Both timers are stopped; only the session timer can be restarted here, and a default
     * interval also resets idle time.
     */
    private void setNewSessionInterval(int newInterval, boolean restartTimer)
    {
        this.sessionTimer.stop();
        this.terminalWatchdogTimer.stop();
        
        this.currentSessionInterval = newInterval;
        if(newInterval == defaultSessionInterval) this.inactivityTime = 0;
        
        this.sessionTimer.setDelay(newInterval);
        
        // With restartTimer false the session timer stays stopped and isActive is cleared, which
        // is how sleep mode ends the session cycle.
        if(restartTimer) this.sessionTimer.start();
            /* Otherwise (sleep mode) unset main loop active flag */
        else this.isActive = false;
    }
    
    /**
     * Must be called before registration can happen, since the API is treated as absent until this
     * check succeeds.
     */
    public void checkStatusActualizationApiPresence() throws WebConnectionError, JsResponseException, ErroneousResponseException
    {
        this.statusClient.checkApiPresence();
    }
    
    /**
     * Class used for iterative checking of devices presence. Refresh client's status on server 
     * when client's status differs from server data.
     */
    private class TerminalWatchdog implements ActionListener 
    {
        /**
         * Does nothing while an operation runs, so it does not touch the reader the session is
         * using.
         */
        @Override
        public void actionPerformed(ActionEvent ae) 
        {
            if(operationInProgress) { 
                return;
            }
            
            // Status is checked before and after the probe so that both the previous state and a
            // newly found reader and card reach the server.
            try {
                
                /* Check is client status on server correct */
                statusClient.checkStatus();
                
                /* Check is any CAR PC/SC card terminal available */
                CardTerminal terminal = new TM().getTerminalByName(assignedTerminalName);
                isTerminalPresent = true;
                
                /* Check is card present */
                CardReader.lookForCard(terminal);
                isCardPresent = true;
                
                /* Check is client status on server correct */
                statusClient.checkStatus();
                
                /* If terminal and card were absent before, start new session */
                if(!sessionErrorHandled && !currentSession.isAlive()) {
                    
                    runSession();
                }
                
                // Returning here skips the reset below, so sessionErrorHandled is cleared only
                // after a failed probe.
                return;
                
            } catch(CardException ex) {
                
                DebugUtils.getInstance().log("CardException: " + ex);
                listener.changeState(State.MissingCard);
                listener.sendMessage(
                        CardApp.getString("errorTitle"), 
                        CardApp.getString("cardExceptionMessage"), 
                        MessageListener.ERROR
                );
                isCardPresent = false;
            } catch(TerminalNotFoundException ex) {
                
                // The message, its flags and the presence flags are updated only on the first
                // report of a missing reader.
                if(!wasMissingTerminalLogged) {
                    DebugUtils.getInstance().log("No terminal found!");
                    listener.changeState(State.MissingTerminal);
                    listener.sendMessage(
                            CardApp.getString("errorTitle"), 
                            CardApp.getString("terminalNotFoundExceptionMessage"), 
                            MessageListener.ERROR
                    );
                    wasMissingCardLogged = false;
                    wasMissingTerminalLogged = true;
                    isTerminalPresent = false;
                    isCardPresent = false;
                }
            } catch(CardNotFoundException ex) { 
                
                if(!wasMissingCardLogged) {
                    DebugUtils.getInstance().log("Company card not found!");
                    listener.changeState(State.MissingCard);
                    listener.sendMessage(
                            CardApp.getString("errorTitle"), 
                            CardApp.getString("cardNotFoundExceptionMessage"), 
                            MessageListener.ERROR
                    );
                    wasMissingCardLogged = true;
                    wasMissingTerminalLogged = false;
                    isCardPresent = false;
                }
            } catch(CardTerminalDriverException ex) {
                
                DebugUtils.getInstance().log("Card terminal driver failure!");
                listener.changeState(State.MissingTerminal);
                listener.sendMessage(
                        CardApp.getString("errorTitle"), 
                        CardApp.getString("carTerminalDriverErrorMessage"), 
                        MessageListener.ERROR
                );
                wasMissingTerminalLogged = false;
                wasMissingCardLogged = false;
                isTerminalPresent = false;
                isCardPresent = false;
            }
            
            // Cleared after any failure, so the next successful probe or session shows the current
            // state message again.
            sessionErrorHandled = false;
        }
    }
}
