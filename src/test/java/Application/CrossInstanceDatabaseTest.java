/*
 * Drives two CrossInstanceDatabase objects in one JVM as two program copies would: registration
 * numbers, a reader lock taken by one and seen as busy by the other, then its release. Both are
 * shut down in the finally, so no registration or lock is left for later tests.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.v2.Context;
import Application.v2.DebugUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

class CrossInstanceDatabaseTest {

    @Test
    void readerLockedByOneInstanceIsBusyForAnotherUntilUnlocked() throws Exception {
        // The DebugUtils instance is created with a fresh Context before any database object is
        // built.
        DebugUtils.getInstance(new Context());
        CrossInstanceDatabase first = new CrossInstanceDatabase();
        CrossInstanceDatabase second = new CrossInstanceDatabase();
        try {
            int firstNumber = first.registerAppInstance();
            // Registering the same object again returns its first number, while the next object
            // gets the number after it.
            assertEquals(firstNumber, first.registerAppInstance());
            assertEquals(firstNumber + 1, second.registerAppInstance());

            assertTrue(first.lockCardReader("Reader A"));
            assertEquals(List.of("Reader A"), second.getBusyCardReaders());
            // The holder of the lock does not list its own reader as busy.
            assertEquals(List.of(), first.getBusyCardReaders());

            assertTrue(first.unlockCardReader());
            assertEquals(List.of(), second.getBusyCardReaders());
        } finally {
            first.shutdown();
            second.shutdown();
        }
    }
}
