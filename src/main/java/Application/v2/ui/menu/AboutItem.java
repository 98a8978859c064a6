package Application.v2.ui.menu;

import Application.CardApp;
import Application.HTTPSClient;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Menu item that shows an "About" dialog with the app version. When the client is logged in, the
 * dialog also shows the system label and user name.
 */
public class AboutItem extends JMenuItem implements ActionListener {

    /**
     * 1 while the dialog is open and 0 otherwise; this blocks a second dialog from being opened.
     */
    int dialogVisible;
    Frame frame;
    HTTPSClient client;
    String systemLabel;
    String applicationVersion;

    public AboutItem(String s, HTTPSClient client, String systemLabel, String applicationVersion) {
        super(s);
        addActionListener(this);
        this.client = client;
        this.systemLabel = systemLabel;
        this.applicationVersion = applicationVersion;
        dialogVisible = 0;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // While a dialog is open, further clicks are ignored.
        if (dialogVisible != 0) {
            return;
        }
        // This is the single button label given to the option dialog; its first entry is also the
        // default choice.
        Object[] dummy = {"OK"};
        // "%v" is replaced by the version; when logged in, a second line has "%s" replaced by the
        // system label and "%u" by the user name.
        String info = CardApp.getString("aboutMessage").replace("%v", applicationVersion);
        if (client.isLoggedIn()) {
            info += "\n"
                    + CardApp.getString("loggedAsInformation")
                            .replace("%s", systemLabel)
                            .replace("%u", client.getCurrentUsername());
        }
        // A new always-on-top frame serves as the parent so the dialog appears above other
        // windows; it is disposed of after the dialog closes.
        frame = new Frame();
        frame.setAlwaysOnTop(true);
        dialogVisible = 1;
        // This call blocks until the user closes the dialog, so the flag is reset only afterwards.
        JOptionPane.showOptionDialog(
                frame,
                info,
                CardApp.getString("aboutTitle"),
                JOptionPane.OK_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                dummy,
                dummy[0]
        );
        // Okno dialogowe zostało zamknięte
        frame.dispose();
        dialogVisible = 0;
    }
}
