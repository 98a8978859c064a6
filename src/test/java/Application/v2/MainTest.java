/*
 * Runs Main with -version while System.out is captured in a byte buffer, and expects only 1.6.3
 * after trimming surrounding whitespace.
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void versionModePrintsTheVersion() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{"-version"});
        } finally {
            System.setOut(original);
        }
        assertEquals("1.6.3", out.toString().trim());
    }
}
