package Application;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.v2.Main;
import Application.v2.ui.menu.LogInDataWindow;

import dorkbox.systemTray.Entry;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrayIT {

    private static final String NUMBER = "123456789012";

    private final Hosts hosts = new Hosts();
    private final File configuration = new File(CardApp.getApplicationDirectoryPath() + "config.dat");

    @AfterEach
    void stopHosts() throws Exception {
        LogInDataWindow.hideLogin();
        configuration.delete();
        hosts.stopAll();
    }

    private static Dialog dialog(String title) throws Exception {
        Dialog[] found = new Dialog[1];
        Hosts.waitUntil(30, "the dialog " + title + " shows", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    found[0] = (Dialog) window;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static JOptionPane optionPane(Component component) {
        if (component instanceof JOptionPane) {
            return (JOptionPane) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JOptionPane found = optionPane(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the option pane of the dialog as its OK button does. */
    private static void close(Dialog dialog) throws Exception {
        JOptionPane pane = optionPane(dialog);
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    private static void click(String menuText) {
        for (Entry entry : SystemTray.get().getMenu().getEntries()) {
            if (entry instanceof MenuItem && menuText.equals(((MenuItem) entry).getText())) {
                new Thread(() -> ((MenuItem) entry).getCallback().actionPerformed(null)).start();
            }
        }
    }

    @Test
    void trayProgramRelaysATaskAndItsMenuAnswers() throws Exception {
        assertNotNull(System.getenv("DISPLAY"), "the tray program needs a desktop tray: Xvfb with trayer");
        hosts.startPanel();
        hosts.insertCard(0, NUMBER, true);
        int task = hosts.queueTask(NUMBER, "DEV1", "0100A4020C020002", "0000B0000019");
        hosts.writeConfiguration(configuration);
        Main.main(new String[0]);

        close(dialog(Hosts.text("chooseTerminalWindowTitle")));
        Hosts.waitUntil(60, "the task is ready", () -> hosts.task(task).getString("status").equals("ready"));

        click(Hosts.text("aboutLabel"));
        Dialog about = dialog(Hosts.text("aboutTitle"));
        String message = optionPane(about).getMessage().toString();
        assertTrue(message.contains("1.6.3") && message.contains(Hosts.USER), message);
        close(about);

        click(Hosts.text("loginLabel"));
        Hosts.waitUntil(30, "the login window replaces the session", () ->
                hosts.panel("GET", "/api/tachograph/v1/client-status", null).getInt("totalCount") == 0
                && Arrays.stream(Window.getWindows())
                        .anyMatch(window -> window instanceof LogInDataWindow && window.isShowing()));
    }
}
