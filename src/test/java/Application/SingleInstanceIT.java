/*
 * With multi-instance mode turned off in config.dat, a first copy of the jar takes a lock, seen as
 * cardApp.tmp appearing in the directory. A second copy started the same way must exit within 10
 * seconds while the first keeps running.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceIT {

    private final Hosts hosts = new Hosts();

    @TempDir
    File directory;

    @AfterEach
    void stopHosts() throws Exception {
        hosts.stopAll();
    }

    private Process startCopy(String name) throws Exception {
        // Both copies run in the temp directory with user.home pointing there too, so the files
        // they create land where the test looks.
        return hosts.start(directory, new File(directory, name), Hosts.JAVA, "-Duser.home=" + directory, "-jar", "tca.jar",
                "-stdout", "-launch-term", Hosts.READERS[0], "-launch-card", Hosts.CARD_NUMBER);
    }

    @Test
    void secondCopyEndsWhileTheFirstHoldsTheLock() throws Exception {
        hosts.installApplication(directory);
        File configuration = new File(directory, "config.dat");
        // Rewrites only the multi-instance setting and keeps the rest of the installed
        // configuration.
        Files.writeString(configuration.toPath(), Files.readString(configuration.toPath())
                .replace("enableMultiInstanceMode=true", "enableMultiInstanceMode=false"));
        Process first = startCopy("first.txt");
        Hosts.waitUntil(60, "the first copy takes the lock", () -> new File(directory, "cardApp.tmp").exists());

        Process second = startCopy("second.txt");
        assertTrue(second.waitFor(10, TimeUnit.SECONDS), "the second copy still runs");
        assertTrue(first.isAlive());
    }
}
