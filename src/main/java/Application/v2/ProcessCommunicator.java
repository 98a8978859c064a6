/*
 * Reports application messages and state changes as one-line JSON objects prefixed with "!!!",
 * written to both standard output and standard error. Every message carries this instance's random
 * uuid, the user name, launch card and terminal, a type and a timestamp. The launcher groups
 * messages by uuid and stores each under its type. Construction sends a welcome with the version,
 * then the Initialization state.
 */
package Application.v2;

import Application.v2.ui.menu.MessageListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * class to provide interface of communicating messages to the launcher
 *
 */
public class ProcessCommunicator implements MessageListener {

    private final Context context;
    private final String uuid;
    /**
     * SimpleDateFormat is not thread-safe; send is synchronized, so its calls never overlap.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * function to send json to stdout and stderr
     *
     * @param type
     * @param msg
     */
    private synchronized void send(String type, Map<String, String> msg) {
        // The common fields go in last, so they overwrite any same-named keys the caller put in
        // msg.
        msg.put("uuid", uuid);
        msg.put("user", context.getConfigurationFileManager().getUserName());
        msg.put("card", context.getLaunchCard());
        msg.put("term", context.getLaunchTerm());
        msg.put("type", type);
        msg.put("timestamp", sdf.format(new Date()));
        // Both streams get the same text, and flushing pushes each line out at once.
        System.out.println(String.format("!!!%s", new JSONObject(msg).toString()));
        System.err.println(String.format("!!!%s", new JSONObject(msg).toString()));
        System.out.flush();
        System.err.flush();
    }

    private void send(String type, String valName, String valValue) {
        Map<String, String> msg = new HashMap<String, String>();

        if (valName != null) {
            msg.put(valName, valValue);
        }

        send(type, msg);
    }

    @Override
    final public void sendMessage(String caption, String message, int level) {
        Map<String, String> msg = new HashMap<String, String>();

        msg.put("caption", caption);
        msg.put("message", message);
        msg.put("level", String.valueOf(level));
        send("sendMessage", msg);
    }

    @Override
    final public void changeState(State state) {
        send("changeState", "state", state.toString());
    }

    public ProcessCommunicator(Context context) {
        // Both fields must be set before the welcome send below, because send reads them.
        this.context = context;
        this.uuid = UUID.randomUUID().toString();

        /*
         * send welcome
         */
        send("welcome", "version", Constants.APPLICATION_VERSION);

        changeState(State.Initialization);
    }
}
