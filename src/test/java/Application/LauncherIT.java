/*
 * Runs the jar with -launcher in a temporary directory whose subdirectories are per-card folders,
 * and checks what it prints and serves. One test gives a working copy for the inserted card and a
 * folder for a card in no reader, then waits for both the printed summary and the status page. The
 * other gives a copy with an empty jar, so that copy ends at once, and measures the launcher's CPU
 * use afterwards.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherIT {

    private final Hosts hosts = new Hosts();

    @TempDir
    File directory;

    @AfterEach
    void stopHosts() throws Exception {
        hosts.stopAll();
    }

    /**
     * Reads a page from the launcher's status server on local port 8080.
     */
    private static String page(String path) throws IOException {
        return new String(new URL("http://127.0.0.1:8080" + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void launcherStartsACopyForTheCardAndServesItsStatus() throws Exception {
        hosts.startPanel();
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        // The folder name is the card number followed by a suffix. The test expects the launcher
        // to match it to the card in reader 0.
        hosts.installApplication(new File(directory, Hosts.CARD_NUMBER + "_firma"));
        // A folder for a card number that no reader holds.
        new File(directory, "firma_999999").mkdir();
        File output = new File(directory, "launcher.txt");
        hosts.start(directory, output, Hosts.JAVA, "-jar", Hosts.JAR.getPath(), "-launcher");

        Hosts.waitUntil(60, "the summary names the card that is in no reader",
                () -> Files.readString(output.toPath()).contains("No card: firma_999999"));
        // data.json is an array of copies. The condition holds once any copy has a changeState for
        // this card in the StandingBy state.
        Hosts.waitUntil(60, "the status page shows the copy standing by", () -> {
            JSONArray copies = new JSONArray(page("/data.json"));
            for (int i = 0; i < copies.length(); i++) {
                JSONObject state = copies.getJSONObject(i).optJSONObject("changeState");
                if (state != null && state.getString("card").equals(Hosts.CARD_NUMBER) && state.getString("state").equals("StandingBy")) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(page("/").contains("/data.json"));
    }

    @Test
    void launcherStopsReadingACopyThatHasEnded() throws Exception {
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        File copy = new File(directory, Hosts.CARD_NUMBER + "_firma");
        copy.mkdir();
        new File(copy, "tca.jar").createNewFile(); /* no program in it: the copy ends at once */
        new File(copy, "config.dat").createNewFile();
        File output = new File(directory, "launcher.txt");
        Process launcher = hosts.start(directory, output, Hosts.JAVA, "-jar", Hosts.JAR.getPath(), "-launcher");

        Hosts.waitUntil(60, "the summary is printed", () -> Files.readString(output.toPath()).contains("SUMMARY"));
        // CPU time is sampled over three seconds. For example, 0.20 s before and 0.50 s after
        // gives 300 ms used, which passes; 1.5 s or more fails.
        Duration before = launcher.info().totalCpuDuration().get();
        Thread.sleep(3000);
        Duration used = launcher.info().totalCpuDuration().get().minus(before);
        assertTrue(used.toMillis() < 1500, "the launcher still polls the ended copy's output: " + used);
    }
}
