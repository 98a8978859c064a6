/*
 * Checks the program's -list and -cards console modes against virtual cards in the two readers.
 * Each test puts cards in through Hosts, runs Main in this JVM with System.out captured, and looks
 * for whole report lines, newline included. The Hosts processes are ended after each test, so the
 * next test starts with empty readers.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.v2.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CardReadersIT {

    private final Hosts hosts = new Hosts();

    @AfterEach
    void stopHosts() throws Exception {
        hosts.stopAll();
    }

    /**
     * Swaps System.out for a buffer while Main runs. The finally restores the real stream even
     * when Main throws, so later output and the JUnit report still print. The autoflushing
     * PrintStream makes each println reach the buffer before toString reads it.
     */
    private static String run(String mode) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{mode});
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    void listShowsEachReaderAndWhetherACardIsIn() throws Exception {
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        String out = run("-list");
        assertTrue(out.contains("Virtual PCD 00 00, isCardPresent=true\n"), out);
        assertTrue(out.contains("Virtual PCD 00 01, isCardPresent=false\n"), out);
    }

    @Test
    void cardsNamesCompanyCardsByTheirNumber() throws Exception {
        hosts.insertCard(0, Hosts.CARD_NUMBER, true);
        String out = run("-cards");
        assertTrue(out.contains("Virtual PCD 00 00, isCardPresent=true, isCompanyCard=true, public_id=123456789012\n"), out);
        assertTrue(out.contains("Virtual PCD 00 01, isCardPresent=false, isCompanyCard=false, public_id=\n"), out);

        // The second reader gets a card started with --not-company, so its presence turns true
        // while isCompanyCard stays false and public_id stays empty.
        hosts.insertCard(1, "55", false);
        out = run("-cards");
        assertTrue(out.contains("Virtual PCD 00 01, isCardPresent=true, isCompanyCard=false, public_id=\n"), out);
    }

    @Test
    void cardsReadsANumberWhoseFirstByteIsAbove0x7F() throws Exception {
        // 12345678901234567890 is above Long.MAX_VALUE (9223372036854775807), so its eight bytes
        // read back as this number only if they are taken as unsigned.
        hosts.insertCard(0, "12345678901234567890", true); /* 0xAB54A98CEB1F0AD2 */
        String out = run("-cards");
        assertTrue(out.contains("Virtual PCD 00 00, isCardPresent=true, isCompanyCard=true, public_id=12345678901234567890\n"), out);
    }
}
