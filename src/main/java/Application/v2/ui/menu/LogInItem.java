package Application.v2.ui.menu;

import Application.HTTPSClient;
import Application.v2.Context;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Menu item that logs out of the panel and then opens the login window for the configured system.
 */
public class LogInItem extends JMenuItem implements ActionListener {
    
    /**
     * This reason text goes to both logOutRequest here and stopWorking in the login window.
     */
    public static String USER_HAS_LOGGED_OUT_INFO = "User has logged out.";
    
    private final Context context;
    private final HTTPSClient client;
    private final MessageListener listener;

    public LogInItem(String s, Context context, HTTPSClient client, MessageListener listener) {
        super(s);
        this.context = context;
        this.client = client;
        this.listener = listener;
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The logout request is sent even if the client is not logged in, before the login window
        // opens.
        client.logOutRequest(USER_HAS_LOGGED_OUT_INFO); // Wyloguj z panelu
        LogInDataWindow.showLogin(context.getConfigurationFileManager().getSystemName(), context, client, listener);
    }
}
