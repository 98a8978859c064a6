/*
 * Runs the tray program in this JVM against a real desktop tray and drives its Swing windows and
 * tray menu. It writes config.dat without credentials so that Main shows the login window, fills
 * that window in, checks that the password was stored encoded, answers the reader dialog, waits
 * for a queued task to be relayed, then uses the About and login menu entries. Windows are found
 * by polling Window.getWindows, buttons by their langPL text, and every Swing change runs on the
 * event thread.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.v2.Main;
import Application.v2.PasswordContainer;
import Application.v2.ui.menu.LogInDataWindow;

import dorkbox.systemTray.Entry;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrayIT {

    private final Hosts hosts = new Hosts();
    /**
     * The program's own config.dat, deleted after each test so that no stored login carries over.
     */
    private final File configuration = new File(CardApp.getApplicationDirectoryPath() + "config.dat");

    @AfterEach
    void stopHosts() throws Exception {
        // Hides any login window left open, so the next test does not find it.
        LogInDataWindow.hideLogin();
        configuration.delete();
        hosts.stopAll();
    }

    private static Window window(String what, Predicate<Window> wanted) throws Exception {
        List<Window> found = new ArrayList<>();
        // Collects matching showing windows on each poll. The list can hold the same window more
        // than once, and only the first is returned.
        Hosts.waitUntil(30, what + " shows", () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && wanted.test(window)) {
                    found.add(window);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static Window dialog(String title) throws Exception {
        return window("the dialog " + title, window -> window instanceof Dialog && title.equals(((Dialog) window).getTitle()));
    }

    /**
     * Depth-first walk over the component tree that includes the component itself.
     */
    private static <T> List<T> all(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    private static AbstractButton button(Component component, String key) throws Exception {
        String text = Hosts.text(key);
        // get throws NoSuchElementException when no button has the text, which fails the test.
        return all(component, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
    }

    /** Answers the option pane of the dialog as its OK button does. */
    private static void close(Window dialog) throws Exception {
        JOptionPane pane = all(dialog, JOptionPane.class).get(0);
        // Setting the pane's value closes its modal dialog as pressing OK would. It runs on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    private static void click(String menuText) {
        for (Entry entry : SystemTray.get().getMenu().getEntries()) {
            if (entry instanceof MenuItem && menuText.equals(((MenuItem) entry).getText())) {
                // The callback runs on a new thread because it may open a modal dialog and block.
                // The test polls for that dialog instead, and passes null as the event.
                new Thread(() -> ((MenuItem) entry).getCallback().actionPerformed(null)).start();
            }
        }
    }

    private static Window loginWindow() throws Exception {
        return window("the login window", window -> window instanceof LogInDataWindow);
    }

    @Test
    void trayProgramLogsInRelaysATaskAndItsMenuAnswers() throws Exception {
        // Fails at once with a message when no display is set.
        assertNotNull(System.getenv("DISPLAY"), "the tray program needs a desktop tray: Xvfb with trayer");
        int port = hosts.startPanel();
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        int task = hosts.queueTask(Hosts.CARD_NUMBER, "DEV1", "0100A4020C020002", "0000B0000019");
        Files.writeString(configuration.toPath(), "hostName=127.0.0.1\nportNumber=" + port + "\nuseSSL=false\nenableMultiInstanceMode=true\n");
        // Main.main returns while the tray program keeps running, and the test then finds the
        // windows it shows.
        Main.main(new String[0]);

        Window login = loginWindow();
        AbstractButton remember = button(login, "rememberCheckboxText");
        AbstractButton confirm = button(login, "confirmButtonText");
        SwingUtilities.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so the user-name field is the first text field
            // that is not a password field.
            all(login, JTextField.class).stream().filter(field -> !(field instanceof JPasswordField)).findFirst().get().setText(Hosts.USER);
            all(login, JPasswordField.class).get(0).setText(Hosts.PASSWORD);
            remember.setSelected(true);
            // Everything runs in one invokeAndWait, so both fields and the checkbox are set before
            // the click.
            confirm.doClick();
        });
        Properties stored = new Properties();
        try (FileReader reader = new FileReader(configuration)) {
            stored.load(reader);
        }
        // The stored value must decode through PasswordContainer back to the typed password.
        assertArrayEquals(Hosts.PASSWORD.toCharArray(), new PasswordContainer(stored.getProperty("password")).getDecodedPassword());

        // Answering the reader-choice dialog with OK lets the program go on to relay the queued
        // task.
        close(dialog(Hosts.text("chooseTerminalWindowTitle")));
        Hosts.waitUntil(60, "the task is ready", () -> hosts.task(task).getString("status").equals("ready"));

        click(Hosts.text("aboutLabel"));
        Window about = dialog(Hosts.text("aboutTitle"));
        String message = all(about, JOptionPane.class).get(0).getMessage().toString();
        assertTrue(message.contains("1.6.3") && message.contains(Hosts.USER), message);
        close(about);

        // The login entry shows the login window again and logs the session out. The panel's
        // client-status totalCount then drops to zero.
        click(Hosts.text("loginLabel"));
        loginWindow();
        Hosts.waitUntil(30, "the session is logged out", () ->
                hosts.panel("GET", "/api/tachograph/v1/client-status", null).getInt("totalCount") == 0);
    }
}
