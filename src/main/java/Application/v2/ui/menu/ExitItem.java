package Application.v2.ui.menu;

import Application.CardApp;
import Application.HTTPSClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Menu item that ends the app. It marks the shutdown, logs out of the panel if logged in, then
 * exits the JVM.
 */
public class ExitItem extends JMenuItem implements ActionListener {

    HTTPSClient client;

    public ExitItem(String s, HTTPSClient client) {
        super(s);
        this.client = client;
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The shutdown flag is set before the logout request, so other code sees it during logout.
        CardApp.isShutDown = true;
        if (client.isLoggedIn()) {   // Wylogowanie z panelu
            // Only a logged-in client sends the logout; System.exit then always runs, even if not
            // logged in.
            client.logOutRequest(CardApp.appHasBeenShutdownInfo);
        }
        System.exit(0);
    }

}
