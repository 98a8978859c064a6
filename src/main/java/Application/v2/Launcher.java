package Application.v2;

import Application.v2.exceptions.CardNotFoundException;
import Application.v2.exceptions.InvalidAPDUException;
import Application.v2.ui.menu.launcher.InputStreamExecutor;
import Application.v2.ui.menu.launcher.WebUI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to provide applications launching functionality
 */
public class Launcher {

    public final static String TCA_LAUNCHER_JVM = "TCA_LAUNCHER_JVM";

    /**
     * returns list of valid directories connected to card numbers
     *
     * @return names of directories starting or ending with a card number
     */
    private List<String> directories() {
        List<String> dirs = new LinkedList<String>();

        for (File f : new File(".").listFiles()) {
            if (!f.isDirectory()) {
                continue;
            }

            String name = f.getName();

            if (name.matches("^[0-9]+\\_.*$") || name.matches("^.*\\_[0-9]+")) {
                dirs.add(name);
            }
        }

        return dirs;
    }

    /**
     * returns directory matching given card id
     *
     * @param directories list of available directories
     * @param card_id card number
     * @return matching directory, or a newly created one if none matches
     */
    public String getDirectory(List<String> directories, String card_id) {
        Iterator<String> it = directories.iterator();
        String dir = null;

        while (it.hasNext()) {
            dir = it.next();
            if (dir.startsWith(card_id + "_") || dir.endsWith("_" + card_id)) {
                break;
            }
            dir = null;
        }

        if (dir != null) {
            directories.remove(dir);

            return dir;
        }

        dir = "unknwown_" + card_id;
        new File(new File("."), dir).mkdirs();
        System.out.println("created directory: " + dir);

        return dir;
    }

    /**
     * function checks, if dir contains application tca.jar and config.dat
     *
     * @param dir directory to check
     * @return true if both files exist
     */
    public boolean isTcaInstalled(File dir) {
        return new File(dir, "tca.jar").exists() && new File(dir, Constants.CONFIG_FILE_NAME).exists();
    }

    /**
     * function reads and passes one msg from queue to array status
     *
     * @param queue
     * @param status
     * @param items
     * @param waitForMsg if true, function waits for message
     * @return true if messages passed
     * @throws InterruptedException
     * @throws JSONException
     */
    private boolean passMsgs(Queue<JSONObject> queue, JSONArray status, Map<String, JSONObject> items,
                             boolean waitForMsg) throws InterruptedException, JSONException {
        String type, uuid;
        JSONObject elemToParse, e;
        synchronized (queue) {
            elemToParse = null;
            while (elemToParse == null) {
                elemToParse = queue.poll();
                if (elemToParse == null) {
                    if (waitForMsg) {/* msgs queue empty */
                        queue.wait();
                    } else {
                        return false;
                    }
                }
            }
        }

        type = elemToParse.getString("type");
        uuid = elemToParse.getString("uuid");
        synchronized (status) {
            if (!items.containsKey(uuid)) {
                e = new JSONObject();
                items.put(uuid, e);
                status.put(e);
            }
            items.get(uuid).put(type, elemToParse);
            items.get(uuid).put("timestamp", elemToParse.get("timestamp"));
        }

        return true;
    }

    public void startApps(String jvm) {
        List<String> dirs = directories();
        List<String> launchedDirectories = new LinkedList<String>();
        JSONArray status = new JSONArray();
        InputStreamExecutor ise = null;
        WebUI webUi = null;

        try {
            ise = new InputStreamExecutor();
            webUi = new WebUI(status);

            Queue<JSONObject> queue;
            Map<String, JSONObject> items;

            queue = ise.getQueue();
            items = new HashMap<String, JSONObject>();

            try {
                TM tm = new TM();

                for (CardTerminal terminal : tm.terminals()) {
                    while (passMsgs(queue, status, items, false)) {
                    } /* read all remaining messages */

                    try {
                        String number = tm.getCardSerialNumber(terminal, true);
                        String directory = getDirectory(dirs, number);
                        File dir = new File(".", directory).getAbsoluteFile();
                        System.out.println("checking dir: " + dir);

                        if (!isTcaInstalled(dir)) {
                            System.out.println("tca not installed in: " + dir);
                            continue;
                        }

                        /*
                         * we start application
                         */
                        launchedDirectories.add(directory);
                        try {
                            /* directory, terminal name and card number are passed as positional shell arguments */
                            String _cmd[] = {"/bin/bash", "-c",
                                    "cd \"$1\" && " + jvm + " -Xmx128m -Xms32m -jar -Dsun.security.smartcardio.library=/usr/local/lib/libpcsclite.so.1 tca.jar -stdout -launch-term \"$2\" -launch-card \"$3\" 2>log.txt",
                                    "bash", directory, terminal.getName(), number};

                            Process copy = Runtime.getRuntime().exec(_cmd);
                            ise.enqueue(copy.getInputStream(), number, copy);

                            /* an interrupt ends the launching: the catch at the end stops the executor and the page */
                            Thread.sleep(4000);
                        } catch (IOException ex) {
                            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } catch (CardNotFoundException | InvalidAPDUException ex) {
                        Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } catch (CardException ex) {
                Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
            }

            System.out.println("---------------------------------");
            System.out.println("--------    SUMMARY   -----------");
            System.out.println("---------------------------------");
            for (String dir : dirs) {
                if (launchedDirectories.contains(dir)) {
                    continue;
                }
                System.out.println("No card: " + dir);
            }


            while (!Thread.interrupted()) {
                passMsgs(queue, status, items, true); /* pass messages till interrupt */
            }
        } catch (InterruptedException | IOException ioexception) {
            if (ise != null) {
                ise.interrupt();
            }

            if (webUi != null) {
                webUi.join();
            }

            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ioexception);
        }
    }
}
