/*
 * Login window for the panel, kept as a single instance through static show and hide methods
 * guarded by the class lock. The constructor builds the form and fills in the saved user name. It
 * also sets the tray state to NotConnected and suggests logging in. Confirm stops the client, logs
 * in, checks the status API, hides the window and restarts the client. It then saves the user
 * name, and the password if "remember" is ticked. Debug builds add a checkbox that restarts the
 * client without logging in.
 */
package Application.v2.ui.menu;

import Application.CardApp;
import Application.HTTPSClient;
import Application.v2.ConfigurationFileManager;
import Application.v2.Constants;
import Application.v2.Context;
import Application.v2.DebugUtils;
import Application.v2.State;
import Application.v2.exceptions.ErroneousResponseException;
import Application.v2.exceptions.JsResponseException;
import Application.v2.exceptions.LogInDataException;
import Application.v2.exceptions.LogInLimitOutException;
import Application.v2.exceptions.WebConnectionError;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Okno logowania do panelu
 */
public class LogInDataWindow extends JFrame implements ActionListener {
    
    private final JButton confirmButton;
    private final JCheckBox rememberCheckBox;
    /**
     * This checkbox is shown and added to the layout only in debug builds; when ticked, it
     * disables both input fields.
     */
    private JCheckBox skipLogInCheckBox;
    private JTextField logInField;
    private JPasswordField passwordField;
    
    /**
     * This gets the notifications and tray-state changes for both the login outcome and the
     * window's creation.
     */
    private final MessageListener listener;
    
    private final Context context;
    
    private final HTTPSClient client;

    private static final int LOG_IN_WINDOW_WIDTH = 420;
    private static final int LOG_IN_WINDOW_HEIGHT = 130;
    
	/**
	 * This holds the open window, or null when none is open; it is read and written only under the
	 * LogInDataWindow.class lock.
	 */
	private static LogInDataWindow logInDataWindow = null;

	/**
	 * A window is built and shown only when none is open; a second call while one is open does
	 * nothing.
	 */
	public static void showLogin(String systemName, Context context, HTTPSClient client, MessageListener listener) {
		synchronized (LogInDataWindow.class) {
			if (logInDataWindow == null) {
				logInDataWindow = new LogInDataWindow(systemName, context, client, listener);
				logInDataWindow.setState(JFrame.NORMAL);
				logInDataWindow.setVisible(true);
				logInDataWindow.toFront();
			}
		}
	}
    
    /**
     * This hides the window and clears the reference, so the next showLogin builds a fresh window.
     */
    public static void hideLogin() {
		synchronized (LogInDataWindow.class) {
			if (logInDataWindow != null) {
				logInDataWindow.setVisible(false);
				logInDataWindow = null;
			}
		}
    }
    
    public LogInDataWindow(String systemName, Context context, HTTPSClient client, MessageListener listener) {
        this.context = context;
        this.client = client;
        this.listener = listener;
        
        // pack runs before the fixed size is set, so the window ends up at 420x130 and can't be
        // resized.
        this.pack();
        this.setSize(LOG_IN_WINDOW_WIDTH, LOG_IN_WINDOW_HEIGHT);
        this.setResizable(false);
        // The title gets the system name for "%s" and the version for "%v"; debug builds add " d"
        // to the version.
        this.setTitle(CardApp.getString("logInWindowTitle")
                .replace("%s", systemName)
                .replace("%v", Constants.APPLICATION_VERSION + (context.isDebugVersion() ? " d" : ""))
        );
        this.getContentPane().setBackground(SystemColor.controlHighlight);
        this.setLocationRelativeTo(null);
        try {
            // The app icon is given at widths 16, 32 and 64, plus the original; a height of -1
            // keeps the aspect ratio. On an IOException the error is logged and the window has no
            // icon.
            Image originalIcon = ImageIO.read(getClass().getResourceAsStream(MenuController.RESOURCES_PATH + MenuController.APP_ICON_FILE_NAME));
            ArrayList<Image> icons = new ArrayList<>();
            icons.add(originalIcon.getScaledInstance(16, -1, Image.SCALE_SMOOTH));
            icons.add(originalIcon.getScaledInstance(32, -1, Image.SCALE_SMOOTH));
            icons.add(originalIcon.getScaledInstance(64, -1, Image.SCALE_SMOOTH));
            icons.add(originalIcon);
            this.setIconImages(icons);
        } catch (IOException ex) {
            Logger.getLogger(LogInDataWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Panele okna
        JPanel mainPanel = new JPanel();
        JPanel dataPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        JPanel checkButtonsPanel = new JPanel();
        
        // Etykiety
        JLabel logInLabel = new JLabel(CardApp.getString("loginLabelText"));
        JLabel passwordLabel = new JLabel(CardApp.getString("passwordLabelText"));
        
        // Pola tekstowe i przyciski
        logInField = new JTextField(10);
        passwordField = new JPasswordField(10);
        confirmButton = new JButton(CardApp.getString("confirmButtonText"));
        confirmButton.addActionListener(this);
        rememberCheckBox = new JCheckBox(CardApp.getString("rememberCheckboxText"));
        skipLogInCheckBox = new JCheckBox(CardApp.getString("skipLoginCheckboxText"));
        // In non-debug builds the checkbox stays hidden and unticked, so the skip branch in
        // actionPerformed can't be taken.
        if(!context.isDebugVersion())
            skipLogInCheckBox.setVisible(false);
        
        ConfigurationFileManager config = context.getConfigurationFileManager();
        
        // A 2x2 grid puts each label beside its field, with 10 px gaps.
        dataPanel.setLayout(new GridLayout(2, 2, 10, 10));
        dataPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
        dataPanel.add(logInLabel);
        dataPanel.add(logInField);
        dataPanel.add(passwordLabel);
        dataPanel.add(passwordField);
        // The login field is filled with the user name saved in the configuration.
        logInField.setText(config.getUserName());
        
        buttonPanel.setLayout(new GridLayout(1, 2));
        buttonPanel.add(confirmButton);
        buttonPanel.add(checkButtonsPanel);
        
        // There are two rows when the debug skip checkbox is present, and one otherwise.
        checkButtonsPanel.setLayout(new GridLayout(context.isDebugVersion() ? 2 : 1, 1, 1, 1));
        if(context.isDebugVersion())
            checkButtonsPanel.add(skipLogInCheckBox);
        checkButtonsPanel.add(rememberCheckBox);
        
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        mainPanel.add(dataPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.CENTER);      
        
        this.add(mainPanel);
        
        skipLogInCheckBox.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event) {
                if(skipLogInCheckBox.isSelected()){
                    logInField.setEnabled(false);
                    passwordField.setEnabled(false);
                } else{
                    logInField.setEnabled(true);
                    passwordField.setEnabled(true);
                }
            }
        });
		
		// Closing with the window's close button goes through hideLogin, so the static reference
		// is cleared and the login window can be opened again.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				hideLogin();
			}
		});
        
        // Each new window sets the tray to NotConnected and shows a notification suggesting login.
        listener.changeState(State.NotConnected);
        listener.sendMessage(
            CardApp.getString("informationTitle"),
            CardApp.getString("logInSuggestionMessage"),
            MessageListener.INFO
        );
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try{
            // The skip path restarts the client without sending any login request, then closes the
            // window.
            if(skipLogInCheckBox.isSelected()){ // Pominięcie logowania do panelu
                client.stopWorking(LogInItem.USER_HAS_LOGGED_OUT_INFO);
                client.startWorking();
                hideLogin();
                return;
            }

            char[] password = passwordField.getPassword();
            // The client is stopped before the login request. It is restarted only after the login
            // and the status-API check both succeed.
            client.stopWorking(LogInItem.USER_HAS_LOGGED_OUT_INFO);
            client.logInRequest(logInField.getText(), password);
            // If any of these calls throws, hideLogin and startWorking are not reached. The window
            // stays open for another try, and the client stays stopped.
            client.checkStatusActualizationApiPresence();
            hideLogin();
            client.startWorking();

            // Zapisanie nazwy użytkownika w pliku konfiguracyjnym
            context.getConfigurationFileManager().setUserName(logInField.getText());
            
            // Jeżeli zaznaczono opcję pamiętania hasła, należy je zapisać
            if(rememberCheckBox.isSelected())
                context.getConfigurationFileManager().setPassword(password);

            // Zapisanie konfiguracji, zawsze zawierającej nazwę użytkownika
            context.getConfigurationFileManager().saveConfiguration();

            // The password characters are overwritten once they have been sent and, if needed,
            // saved to the configuration.
            for(int i = 0; i < password.length; i++)
                password[i] = 0;
        }catch(LogInLimitOutException exception){
            listener.sendMessage(
                CardApp.getString("errorTitle"),
                CardApp.getString("loginAttemptsLimitOutMessage"),
                MessageListener.ERROR
            );
        }catch(LogInDataException exception){
            DebugUtils.getInstance().log("Incorrect login data!");
            listener.sendMessage(
                CardApp.getString("errorTitle"),
                CardApp.getString("incorrectLoginDataMessage"),
                MessageListener.ERROR
            );
        }catch(JsResponseException exception){
            DebugUtils.getInstance().log(exception.getMessage());
            listener.sendMessage(
                CardApp.getString("errorTitle"),
                CardApp.getString("responseFormatExceptionMessage"),
                MessageListener.ERROR
            );
        }catch(ErroneousResponseException exception){
            // The message of this exception is shown to the user as it is, since it already holds
            // the forbidden text or the status code text.
            DebugUtils.getInstance().log("Incorrect response code for " + exception.requestType
                    + " operation: " + exception.statusCode);
            listener.sendMessage(
                CardApp.getString("errorTitle"),
                exception.getMessage(),
                MessageListener.ERROR
            );
        }catch(WebConnectionError exception){
            DebugUtils.getInstance().log("Unable to establish web connection");
            // Only a connection failure also switches the tray icon back to NotConnected.
            listener.changeState(State.NotConnected);
            listener.sendMessage(
                CardApp.getString("errorTitle"),
                CardApp.getString("webConnectionErrorMessage"),
                MessageListener.ERROR
            );
        }
    }

}
