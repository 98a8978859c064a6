/*
 * Starts the jar as a child process bound to one reader and card, with -stdout so it prints "!!!"
 * lines of JSON, and checks those messages and the panel's tasks. Each test sets the panel up
 * differently: tasks to relay or cancel, another client holding a card, a redirect, no card, a
 * newer version, no panel, and debug mode. Message texts are compared with the program's own
 * langPL strings through Hosts.text.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelayIT {

    private final Hosts hosts = new Hosts();

    @TempDir
    File directory;

    private Process child;

    @AfterEach
    void stopHosts() throws Exception {
        hosts.stopAll();
    }

    private File startChild(String... debug) throws Exception {
        // Installing into the temp directory makes the child read a config.dat that points at this
        // test's panel port.
        hosts.installApplication(directory);
        File output = new File(directory, "stdout.txt");
        List<String> command = new ArrayList<>(List.of(Hosts.JAVA, "-jar", "tca.jar", "-stdout"));
        // Optional arguments such as -debug go before the reader and card options.
        command.addAll(List.of(debug));
        command.addAll(List.of("-launch-term", Hosts.READERS[0], "-launch-card", Hosts.CARD_NUMBER));
        child = hosts.start(directory, output, command.toArray(new String[0]));
        return output;
    }

    /** The "!!!{json}" messages the child has printed so far. */
    private static List<JSONObject> messages(File output) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Rereads the whole file on each call, so the list holds everything printed so far. Lines
        // without the three-character marker are skipped.
        for (String line : Files.readAllLines(output.toPath())) {
            if (line.startsWith("!!!")) {
                messages.add(new JSONObject(line.substring(3)));
            }
        }
        return messages;
    }

    @Test
    void childRelaysATaskAndEndsACancelledOne() throws Exception {
        hosts.startPanel();
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        // Two packets give answers keyed "1" and "2". The second task has five packets, so it is
        // still running when it is cancelled.
        int relayed = hosts.queueTask(Hosts.CARD_NUMBER, "DEV1", "0100A4020C020002", "0000B0000019");
        int cancelled = hosts.queueTask(Hosts.CARD_NUMBER, "DEV1", "0100A4020C020002", "0000B0000019", "0000B0000019", "0000B0000019", "0000B0000019");
        File output = startChild();

        Hosts.waitUntil(60, "the first task is ready", () -> hosts.task(relayed).getString("status").equals("ready"));
        JSONObject answers = hosts.task(relayed).getJSONObject("answers");
        assertEquals("9000", answers.getString("1"));
        // The second answer must begin with the bytes the virtual card returns and end in the same
        // code as the first answer.
        assertTrue(answers.getString("2").startsWith("0000001CBE991A14") && answers.getString("2").endsWith("9000"), answers.toString());

        Hosts.waitUntil(30, "the child is standing by again", () -> {
            List<String> states = new ArrayList<>();
            for (JSONObject message : messages(output)) {
                if (message.getString("type").equals("changeState")) {
                    states.add(message.getString("state"));
                }
            }
            // indexOf finds the first Authenticating, and only a StandingBy after it counts. For
            // example, [StandingBy, Authenticating, StandingBy] gives index 1 and a match, while
            // [StandingBy] alone gives -1.
            int authenticating = states.indexOf("Authenticating");
            return authenticating >= 0 && states.subList(authenticating, states.size()).contains("StandingBy");
        });

        // Waits for at least one answer, so the cancellation reaches a running operation.
        Hosts.waitUntil(120, "the second task has a first answer", () -> hosts.task(cancelled).getJSONObject("answers").length() > 0);
        // Cancels through the tachograph requests path, then expects the cancellation text from
        // the child.
        hosts.panel("POST", "/api/tachograph/v1/requests/" + cancelled, "{\"status\":\"cancelled\"}");
        waitForMessage(output, Hosts.text("operationCancelledExceptionMessage"));
    }

    @Test
    void stoppedChildCancelsAnOperationThatAnotherClientWithACardKeepsItFromRegisteringFor() throws Exception {
        hosts.startPanel();
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        File output = startChild();
        waitForMessage(output, Hosts.text("standingByMessage"));
        /* the panel forgets the child, and another client with a card registers */
        int registered = hosts.panel("GET", "/api/tachograph/v1/client-status", null).getJSONArray("items").getJSONObject(0).getInt("id");
        hosts.panel("DELETE", "/api/tachograph/v1/client-status/" + registered, null);
        hosts.panel("POST", "/api/tachograph/v1/client-status", "{\"card_inserted\":true}");
        int task = hosts.queueTask(Hosts.CARD_NUMBER, "DEV1", "0100A4020C020002", "0000B0000019", "0000B0000019");
        Hosts.waitUntil(90, "the operation starts", () -> hosts.task(task).getString("status").equals("authorization"));
        Thread.sleep(5000); /* the child finds it can't register again */

        child.destroy();
        // destroy asks for a normal end, so the child's shutdown code can still report to the
        // panel. destroyForcibly matters only when the child did not end within 30 seconds.
        boolean ended = child.waitFor(30, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue(ended, "the stopped child still runs");
        assertEquals(CardApp.appHasBeenShutdownInfo, hosts.task(task).getString("status_message"));
        assertEquals("cancelled", hosts.task(task).getString("status"));
        String unknown = Hosts.text("unknownExceptionMessage");
        // No message may begin with the unknown-exception text.
        assertTrue(messages(output).stream().noneMatch(message -> message.optString("message").startsWith(unknown)));
    }

    @Test
    void childTellsOfAPanelThatRedirectsElsewhere() throws Exception {
        HttpServer panel = hosts.startRedirectingPanel();
        try {
            // The %s in the message template is filled with the 302 status the server sends.
            waitForMessage(startChild(), Hosts.text("erroneousResponseExceptionMessage").replace("%s", "302"));
        } finally {
            panel.stop(0);
        }
    }

    private static void waitForMessage(File output, String text) throws Exception {
        // The whole message must equal the text, not merely contain it.
        Hosts.waitUntil(60, "the child says " + text, () -> messages(output).stream()
                .anyMatch(message -> text.equals(message.optString("message"))));
    }

    @Test
    void childTellsOfTheMissingCardUntilItIsInserted() throws Exception {
        hosts.startPanel();
        File output = startChild();
        // Without a card the child reports the missing terminal and keeps running. Inserting the
        // card later must bring it to standing by.
        waitForMessage(output, Hosts.text("terminalNotFoundExceptionMessage"));

        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        waitForMessage(output, Hosts.text("standingByMessage"));
    }

    @Test
    void childRefusesToRegisterBesideAnotherClientWithACard() throws Exception {
        hosts.startPanel();
        hosts.panel("POST", "/api/tachograph/v1/client-status", "{\"card_inserted\":true}");
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        waitForMessage(startChild(), Hosts.text("registerFailureMessage"));
    }

    @Test
    void childTellsOfANewerVersion() throws Exception {
        hosts.startPanel("1.7.0");
        // The %v in the template is filled with the version the panel reports.
        waitForMessage(startChild(), Hosts.text("newAppVersionMessage").replace("%v", "1.7.0"));
    }

    @Test
    void childTellsWhenThePanelCannotBeReached() throws Exception {
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        // Nothing listens on the chosen port, since the panel server is never started.
        waitForMessage(startChild(), Hosts.text("webConnectionErrorMessage")); /* the panel is not started */
    }

    @Test
    void debugModeAcceptsAnyCardAndLogsWithTimestamps() throws Exception {
        int port = hosts.startPanel();
        hosts.insertCard(0, Hosts.CARD_NUMBER, false);
        File output = startChild("-debug");

        Hosts.waitUntil(60, "the child registers the debug card", () -> {
            JSONArray clients = hosts.panel("GET", "/api/tachograph/v1/client-status", null).getJSONArray("items");
            // With -debug the non-company card is accepted and registered under 121212121212
            // rather than its own number.
            return clients.length() == 1 && clients.getJSONObject(0).getBoolean("card_inserted")
                    && clients.getJSONObject(0).getString("card_number").equals("121212121212");
        });
        String log = Files.readString(new File(output.getPath() + ".err").toPath());
        // The child's .err file must start with a newline, then a [hh:mm:ss] timestamp before the
        // version line. (?s) lets .* run over the remaining lines.
        assertTrue(log.matches("(?s)\n\\[\\d\\d:\\d\\d:\\d\\d\\]: Application version: 1\\.6\\.3\n.*"), log);
        assertTrue(log.contains("Sending POST(http://127.0.0.1:" + port + "/account/zaloguj/):  POST request."), log);
    }
}
