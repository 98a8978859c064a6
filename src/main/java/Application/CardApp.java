package Application;

import Application.v2.ConfigurationFileManager;
import Application.v2.Constants;
import Application.v2.Context;
import Application.v2.DateUtility;
import Application.v2.DebugUtils;
import Application.v2.ProcessCommunicator;
import Application.v2.State;
import Application.v2.TM;
import Application.v2.exceptions.CardNotFoundException;
import Application.v2.exceptions.CardTerminalDriverException;
import Application.v2.exceptions.ErroneousResponseException;
import Application.v2.exceptions.InvalidAPDUException;
import Application.v2.exceptions.JsResponseException;
import Application.v2.exceptions.LogInDataException;
import Application.v2.exceptions.LogInLimitOutException;
import Application.v2.exceptions.TerminalNotFoundException;
import Application.v2.exceptions.WebConnectionError;
import Application.v2.ui.menu.LogInDataWindow;
import Application.v2.ui.menu.LogInItem;
import Application.v2.ui.menu.MenuController;
import Application.v2.ui.menu.MessageListener;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Main application controller - entry point
 * In charge of API web-service basic communication
 *
 */
public class CardApp implements Runnable {

	
	public static final boolean enableMultipleTerminalsSwitch = true;
	public static final boolean enableMultipleAppInstancesSwitch = true;
	public static final boolean enableLocalDatabaseSwitch = true;
	public static final boolean enableSystemLanguageDetectionSwitch = false;
	

	
	/**
	 * Static helpers such as getFilteredTerminalNames read this, so the constructor must run
	 * before them.
	 */
	public static Context context;
	
	private static final String langFileName = "lang";
	/**
	 * Read by the terminal refresh thread to close its dialog and by the shutdown hook to skip
	 * logging out.
	 */
	public static boolean isShutDown;
	
	private static PropertyResourceBundle textResources;
	private HTTPSClient client;
	private CrossInstanceDatabase instancesDb;
	private static FileLock singleInstanceFileLock;
	private static FileChannel singleInstanceFileChannel;
	private String systemLabel;
	
	private MessageListener menuController;
	
	public static String appHasBeenShutdownInfo = "TachoCardAuthorizer has been shut down during authorization."; 
	
	/**
	 * Gets the path of the run directory.
	 * 
	 * @return path string
	 */
	public static String getApplicationDirectoryPath() {
		
		String path;
		
		try {
			// The code source location is a jar or class directory, and its parent directory is
			// kept with a trailing separator. For example, "/opt/app/app.jar" becomes "/opt/app/".
			path = Paths.get(CardApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			if (path.lastIndexOf("/") >= 0) {
				
				path = path.substring(0, path.lastIndexOf("/") + 1);
			} else if (path.lastIndexOf("\\") >= 0) {
				
				path = path.substring(0, path.lastIndexOf("\\") + 1);
			}
		} catch (Exception e) {
			
			// If the code source location can't be resolved, the current working directory is
			// used, with a separator appended.
			path = (new File("")).getAbsolutePath();
			if (path.lastIndexOf("/") >= 0) { 
				
				path = path + "/";
			} else if (path.lastIndexOf("\\") >= 0) {
				
				path = path + "\\";
			}
		}
		
		return path;
	}
	
	/**
	 * Method that shows user window with the list of all available terminals
	 * 
	 * @return name of selected terminal by user
	 * @throws CardException when problem with accessing the card
	 * @throws CardTerminalDriverException when card drivers prove faulty
	 * @throws TerminalNotFoundException when terminal required in specific configuration can't be found 
	 */
	public static String getChosenCarTerminalName(final CrossInstanceDatabase instancesDb)
			throws CardException, CardTerminalDriverException, TerminalNotFoundException {
		
		List<String> accessibleReadersNames = getFilteredTerminalNames(instancesDb, false);
        if (accessibleReadersNames.isEmpty()) return null;
        if (accessibleReadersNames.size() == 1) return accessibleReadersNames.get(0);
        
        final JComboBox readersList = new JComboBox(accessibleReadersNames.toArray());
        final AtomicBoolean windowOn = new AtomicBoolean(true);
        
        JPanel panel = new JPanel() {
			
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(450, 50);
			}
		};
        panel.add(new JLabel(CardApp.getString("terminalListLabel")));
        panel.add(readersList);
        
        // create separation thread as dialog need to be shown to user
        
        final JDialog dial = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE).createDialog(CardApp.getString("chooseTerminalWindowTitle"));
        
        Thread terminalsListUpdatedThread = new Thread(){
        	
        	@Override
        	public void run() {
        		
        		while(windowOn.get()){
        			
        			try {
        				
        				// get the list of up-to-date terminal names
        				List<String> accessibleReadersNames = getFilteredTerminalNames(instancesDb, true);
        				
        				// fill old (already displayed) list of items
        				List<String> oldItems = new ArrayList<String>();
        				int i;
        				for(i = 0; i < readersList.getItemCount(); i++) 
        					oldItems.add(readersList.getItemAt(i).toString());
        				
        				// compare them
        				i = 0;
        				// The index i only reaches the list size when both lists have equal size
        				// and equal items. If the sizes differ, i stays 0, so the list is rebuilt
        				// unless both lists are empty.
        				if(accessibleReadersNames.size() == oldItems.size())
    						while(i < oldItems.size() && accessibleReadersNames.get(i).equals(oldItems.get(i))) i++;
        				
        				// if differ, update the list
        				if(i < accessibleReadersNames.size() || i < oldItems.size()) {
        					
        					// The combo box is rebuilt on the event thread, which the shown dialog
        					// keeps running.
        					SwingUtilities.invokeAndWait(() -> {
        						readersList.removeAllItems();
        						for(String item : accessibleReadersNames) 
        							readersList.addItem(item);
        						
        						// Rebuilding the list resets the selection to the first reader. An
        						// unchanged list keeps the user's choice.
        						readersList.setSelectedIndex(0);
        					});
        				}
        				
        				// Hiding the dialog on shutdown makes the modal setVisible call below
        				// return.
        				if(CardApp.isShutDown) {
        					
        					dial.setVisible(false);
        					break;
        				}
        				
        				Thread.sleep(150);
        				
        			} catch(Exception e) {
        				
        				// On any failure the list is emptied. The selected index then becomes -1,
        				// and the method returns null.
        				readersList.removeAllItems();
        			}
        			
        		}
        	}
        };
        terminalsListUpdatedThread.start();
        
        try {
            
            // The window close button has no effect. Only the option pane button dismisses the
            // dialog.
            dial.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	        dial.setVisible(true);
	        
	        // This stops the refresh loop. The join below waits so the thread no longer touches
	        // the readers or the combo box.
	        windowOn.set(false);
	        
	        // end all operations on terminals
	        try {
	        	terminalsListUpdatedThread.join();
	        } catch(Exception e) {}
	        
	        // The entry must be read after the refresh has stopped and before the items are
	        // removed.
	        Object selected = readersList.getSelectedItem();
	        readersList.removeAllItems();
	        
	        // The list is read again without card marks, so the returned value is a plain terminal
	        // name: the one the chosen entry shows, with its marks after " (".
	        accessibleReadersNames = getFilteredTerminalNames(instancesDb, false);
	        
	        // Null when nothing is selected, the reader is gone or the application was shut down
	        // while the dialog was open.
	        String chosenName = null;
	        for (String name : accessibleReadersNames)
	        	if (selected != null && !isShutDown && (selected.equals(name) || selected.toString().startsWith(name + " (")))
	        		chosenName = name;
			return chosenName;
			
        } finally {
        	
        	try {
        		
        		if(terminalsListUpdatedThread.isAlive())
        			terminalsListUpdatedThread.join();
        	} catch(Exception e) {}
        	dial.dispose();
        }
	}
	
	/**
	 * Busy readers from the instances database are left out. If a launch terminal is set, only
	 * that terminal is considered, and its card serial must equal the launch card, or
	 * TerminalNotFoundException is thrown. With withCardMarks, a name gets " (<cardIdText>: <nr>)"
	 * for a company card, or " (<noCardText>)" when reading fails and no card is present.
	 */
	private static List<String> getFilteredTerminalNames(CrossInstanceDatabase instancesDb, boolean withCardMarks) throws CardException, CardTerminalDriverException, TerminalNotFoundException {
		
		List<CardTerminal> availableTerminals;
        
        try {
        	
        	availableTerminals = CardReader.getAvailableTerminals().list();
        } catch(CardException e) {
        	
        	throw new TerminalNotFoundException();
        }
        
        // only one selected terminal must be able to read a selected card in specific mode
        if (!context.getLaunchTerm().equals("")) {
        	
        	boolean exists = false;
        	
        	for(CardTerminal ct : availableTerminals) 
        		if(ct.getName().equals(context.getLaunchTerm())) {
        			
        			exists = true;
        			availableTerminals = new ArrayList<CardTerminal>();
        			availableTerminals.add(ct);
        			break;
        		}
        	if(!exists) throw new TerminalNotFoundException();
        	
        	try {
	        	// The serial is read with company card required, regardless of requireCompanyCard.
	        	String cardId = new TM().getCardSerialNumber(availableTerminals.get(0), true);
	        	if(!cardId.equals(context.getLaunchCard())) throw new TerminalNotFoundException();
        	} catch(CardNotFoundException | InvalidAPDUException cnfe) {
        		
        		throw new TerminalNotFoundException();
        	}
        }
        
        List<String> accessibleReadersNames = new ArrayList<String>();
        List<String> busyTerminalsNames = instancesDb.getBusyCardReaders();
        
        // The global readers lock is held while cards are read and is released in finally even if
        // a read throws.
        instancesDb.acquireReadersGlobalLock();
        
        try {
	        for (CardTerminal terminal : availableTerminals) {
	        	
	        	boolean isBusy = false;
	        	String marks = "";
	        	for(String busy : busyTerminalsNames) 
	        		if(busy.equals(terminal.getName())) {
	        			
	        			isBusy = true;
	        			break;
	        		}
	        	if(isBusy)
	        		continue;
	        	
	        	if(withCardMarks) {
	        	
		        	try {
		        		
		        		String cardNr = new TM().getCardSerialNumber(terminal, CardReader.requireCompanyCard);
			        	if(new TM().hasCompanyCard(terminal, CardReader.requireCompanyCard)) {
					        marks += " (" + CardApp.getString("cardIdText") + ": " + cardNr + ")";
					    }
		        	} catch (Exception e) {
		        		
		        		// When a card is present but can't be read, the name gets no mark.
		        		if(!terminal.isCardPresent())
		        		    marks = " (" + CardApp.getString("noCardText") + ")";
		        	    
		        	}
	        	}
	        	
	        	accessibleReadersNames.add(terminal.getName() + marks);
		    }
        } finally {
        	
        	instancesDb.freeReadersGlobalLock();
        }
        
        return accessibleReadersNames;
	}

	/**
	 * Order matters. The language file is loaded before anything calls getString, the instances
	 * database is registered before the client is built, and the listener is set before the
	 * version check and login send messages. Any startup exception exits the process with status
	 * 0.
	 */
	public CardApp(Context ctx) {
		
		context = ctx;
		
		// add shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread() {
			 
            public void run() {
            	
            	// log out if the application was still logged in (there is no client when the
            	// start failed before it was created)
            	if(!isShutDown && client != null && client.isLoggedIn()) {
            		client.logOutRequest(appHasBeenShutdownInfo);
            		DebugUtils.getInstance().log("Logged out");
            	}
            	
            	// clear the readers database
            	if(instancesDb != null)
            		instancesDb.shutdown();
            }
        });
		isShutDown = false;
		
		// update date configuration
		new DateUtility();
		
		context.setCurrentState(State.Initialization);
		
		// create HTTP client object and read version number
		
		try {
			
			ConfigurationFileManager config = context.getConfigurationFileManager();
			
			// read text content from language file
			// The resource path is "/resources/lang" followed by the configured language file
			// name. If the stream is missing, the reader throws NullPointerException. The
			// default language is then restored and the load is tried once more, and a second
			// failure reaches the outer catch. The readers close their streams.
			try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/resources/" + langFileName +
	        			config.getLanguageVersionFileName()), "UTF-8")) {
				
				textResources = new PropertyResourceBundle(reader);
			} catch(NullPointerException e) {
				
				e.printStackTrace();
				config.restoreDefaultLanguage();
				try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/resources/" + langFileName +
			        			config.getLanguageVersionFileName()), "UTF-8")) {
					textResources = new PropertyResourceBundle(reader);
				}
			}
			
			// create local instances database
    		
    		instancesDb = new CrossInstanceDatabase();
    		// In multi-instance mode the instance number is appended to the label. For example,
    		// name "Sys" and instance 2 give "Sys[2]".
    		int appInstanceNr = instancesDb.registerAppInstance();
    		
    		// apply system label from configuration
    		
    		systemLabel = config.getSystemName() + 
	    			(config.getMultiInstanceModeOption() ? 
	    					"[" + appInstanceNr + "]" : "");	
    		
			// apply debug settings (if used)
			
			if(!context.isDebugWithCardId())
				CardReader.requireCompanyCard = !context.isDebugVersion();
			
	        client = new HTTPSClient(config.getHostName(), config.getPortNumber(),
	        		config.getTimeout(), config.useSecureConnection(), config.getSleepModeOption(), 
	        		Constants.APPLICATION_VERSION, Constants.APPLICATION_NAME, instancesDb, config.getLanguage());
	        
	        // link controller and client - we can do it here because
	        // we were not launching any windows before
	        if(context.isStdoutCommunication())
				menuController = new ProcessCommunicator(context);
	        else
				menuController = new MenuController(context, client, systemLabel);

	        client.setListener(menuController);
	        
			// check the latest app version
				
			try {
				
				String latestAppVersion = client.getLatestAppVersionRequest();
				// Any reply other than this exact version, older ones included, shows the message
				// and then waits 3 s before login.
				if(!Constants.APPLICATION_VERSION.equals(latestAppVersion)) {
						
					menuController.sendMessage(CardApp.getString("newAppVersionMessageTitle"),
							CardApp.getString("newAppVersionMessage").replace("%v", latestAppVersion),
							MessageListener.INFO);
					Thread.sleep(3000);
				}
			} catch (WebConnectionError e) {
					
				// skip that task
				DebugUtils.getInstance().log("Unable to establish web connection");
				// A failed version check never stops startup. Login is still attempted.
				context.setCurrentState(State.NotConnected);
		        menuController.sendMessage(CardApp.getString("errorTitle"), 
		    			CardApp.getString("webConnectionErrorMessage"), MessageListener.ERROR);
			} catch (ErroneousResponseException e) {
					
				// skip not supported request
				if(e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					
					DebugUtils.getInstance().log("The " + e.requestType + " request is not supported!");
				} else {
					
					DebugUtils.getInstance().log("Incorrect response code for " + e.requestType +
							" operation: " + e.statusCode);
				}
			} catch (Exception e) {
				
				DebugUtils.getInstance().log("An exception occured on getting latest app version:\n" + e.getMessage());
			}

	        // log in
	        
    		logIn(config);
			
		} catch (Exception e) {
			
			DebugUtils.getInstance().log("An exception occured: " + e);
			System.exit(0);
		}
		
	}

	@Override
	public void run() {
		
	}
	
	/**
	 * Valid only after the constructor has loaded the language file. An unknown key throws
	 * MissingResourceException.
	 */
	public static String getString(String stringName) {
		return textResources.getString(stringName);
	}
	
	/**
	 * The login window opens when the configuration has no usable login data, the data is
	 * rejected, or the attempt limit is hit. Response and connection errors only show a message.
	 */
	private void logIn(ConfigurationFileManager config) {
		
		try {
			try {
				
				// retrieve login data from configuration
				
				char[] password = config.getPassword();
				// The IOException is thrown on purpose to reach the outer catch, which opens the
				// login window.
				if(!config.isConfigFilePresent() || config.getUserName().equals("") || password.length == 1)
					throw new IOException();

				// try to log in using the information from configuration file
				
				client.stopWorking(LogInItem.USER_HAS_LOGGED_OUT_INFO);
				client.logInRequest(config.getUserName(), password);
				
				client.checkStatusActualizationApiPresence();
				client.startWorking();
				
				// reset password array
				
				for(int i = 0; i < password.length; i++)
					password[i] = 0;
				
			} catch (LogInLimitOutException e) {
					
				DebugUtils.getInstance().log("Login attempts limit hit!");
		        menuController.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("loginAttemptsLimitOutMessage"),
		        		MessageListener.ERROR);
		        LogInDataWindow.showLogin(config.getSystemName(), context, client, menuController);
			} catch (LogInDataException e) {
				
				DebugUtils.getInstance().log("Incorrect login data!");
		        menuController.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("incorrectLoginDataMessage"),
		        		MessageListener.ERROR);
		        LogInDataWindow.showLogin(config.getSystemName(), context, client, menuController);
			} catch (JsResponseException e) {
					
				DebugUtils.getInstance().log(e.getMessage());
		        menuController.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("responseFormatExceptionMessage"),
		        		MessageListener.ERROR);
			} catch (ErroneousResponseException e) {
				
				DebugUtils.getInstance().log("Incorrect response code for " + e.requestType +
						" operation: " + e.statusCode);
				menuController.sendMessage(CardApp.getString("errorTitle"), e.getMessage(),
		        		MessageListener.ERROR);
			} catch (WebConnectionError e) {
				
				DebugUtils.getInstance().log("Unable to establish web connection");
				context.setCurrentState(State.NotConnected);
		        menuController.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("webConnectionErrorMessage"),
		        		MessageListener.ERROR); 
			}
		} catch(IOException e) {
			
			DebugUtils.getInstance().log("Can't use user login data from configuration file");
	        LogInDataWindow.showLogin(config.getSystemName(), context, client, menuController);
		}
	}

}
