/*
 * Runs the system tray: it builds the menu, shows desktop notifications and sets the tray icon to
 * match the app state. The constructor adds the login, about and exit items, loads the
 * notification image and sets the initial icon. Notifications are dropped when that image failed
 * to load. A notification repeated within ten seconds is also dropped.
 */
package Application.v2.ui.menu;

import Application.CardApp;
import Application.HTTPSClient;
import Application.v2.Constants;
import Application.v2.Context;
import Application.v2.State;

import dorkbox.notify.Notify;
import dorkbox.notify.Pos;
import dorkbox.systemTray.SystemTray;

import java.awt.Image;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Klasa kontrolująca menu systemowe
 */
public class MenuController implements MessageListener {
    
    /**
     * All icon names are looked up under RESOURCES_PATH on the classpath.
     */
    public static final String
        APP_ICON_FILE_NAME                  = "appicon.png",
        NOT_CONNECTED_ICON_FILE_NAME        = "iconNotConnected.png",
        RESOURCES_PATH                      = "/resources/",
        STANDBY_ICON_FILE_NAME              = "iconStandby.png",
        SLEEP_ICON_FILE_NAME                = "iconSleep.png",
        MISSING_TERMINAL_ICON_FILE_NAME     = "iconNoReader.png",
        MISSING_CARD_ICON_FILE_NAME         = "iconNoCard.png",
        AUTHENTICATING_ICON_FILE_NAME       = "iconAuthenticating.png"
    ;
    
    private final SystemTray systemTray;
    
    /**
     * This stays null if loading failed in the constructor, and sendMessage then shows nothing.
     */
    private Image notificationImage = null;
    
    private final Context context;
    
    /**
     * This maps "caption_message" to the time it was last shown in milliseconds; entries are never
     * removed.
     */
    private Map<String, Long> lastShown = new HashMap<>();
    
    @Override
    public final void sendMessage(String caption, String message, int level) {
        if(notificationImage == null){
            // W tym przypadku nie udało się poprawnie zainicjalizować powiadomień
            return;
        }

        String username = context.getConfigurationFileManager().getUserName();
        String key;
        // A non-empty saved user name is put before the caption, so the same message for different
        // users gets different keys.
        if(username != null && !username.equals(""))
            caption = username + ": " + caption;

        key = caption + "_" + message;
        // A repeat within 10000 ms is dropped and does not refresh the time stamp. For example,
        // shown at t=0, a repeat at t=8000 is dropped, and one at t=12000 is shown and stored
        // again.
        if (lastShown.containsKey(key) && System.currentTimeMillis() - lastShown.get(key) <= 10000)
            return;
        lastShown.put(key, System.currentTimeMillis());
        
        // The popup hides after 10000 ms, the same time span used for the repeat check.
        Notify.create()
                .title("Tachoreader - " + caption)
                .text(message)
                .hideAfter(10000)
                .position(Pos.BOTTOM_RIGHT)
                .image(notificationImage)
                .show()
                ;
    }
    
    @Override
    public final void changeState(State state){
        String newIconFileName;
        switch(state){
            // Initialization and NotConnected share the not-connected icon.
            case Initialization:
            case NotConnected:
                newIconFileName = NOT_CONNECTED_ICON_FILE_NAME;
                break;
            case MissingTerminal:
                newIconFileName = MISSING_TERMINAL_ICON_FILE_NAME;
                break;
            case MissingCard:
                newIconFileName = MISSING_CARD_ICON_FILE_NAME;
                break;
            case StandingBy:
                newIconFileName = STANDBY_ICON_FILE_NAME;
                break;
            case Authenticating:
                newIconFileName = AUTHENTICATING_ICON_FILE_NAME;
                break;
            case Sleeping:
                newIconFileName = SLEEP_ICON_FILE_NAME;
                break;
            // Any other state returns early and leaves the current icon unchanged.
            default:
                return;
        }
        // If reading fails, the error is logged and the tray keeps its old image.
        try {
            // Read from the URL, so ImageIO closes the stream it opens.
            Image image = ImageIO.read(getClass().getResource(RESOURCES_PATH + newIconFileName));
            systemTray.setImage(image);
        } catch (IOException ex) {
            Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public MenuController(Context context, HTTPSClient client, String systemLabel){
        this.context = context;
        
        // The tray type is forced before SystemTray.get() creates the tray.
        SystemTray.FORCE_TRAY_TYPE = SystemTray.TrayType.AppIndicator;

        systemTray = SystemTray.get();
        
        // Menu items appear in the order they are added: login, about, exit. All of them share the
        // same client.
        systemTray.getMenu().add(new LogInItem(CardApp.getString("loginLabel"), context, client, this));
        systemTray.getMenu().add(new AboutItem(CardApp.getString("aboutLabel"), client, systemLabel, Constants.APPLICATION_VERSION));
        systemTray.getMenu().add(new ExitItem(CardApp.getString("exitLabel"), client));
        
        try{
            // The app icon doubles as the notification image; if loading fails, it stays null and
            // notifications are turned off.
            notificationImage = ImageIO.read(this.getClass().getResourceAsStream(RESOURCES_PATH + APP_ICON_FILE_NAME));
        } catch(IOException e){
            Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, e);
        }
            
        // The tray starts with the not-connected icon through the Initialization state.
        changeState(State.Initialization);
    }
}
