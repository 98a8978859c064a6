/*
 * Checks that month 3 comes back from getMonth as "03", unshifted and zero-padded.
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DateUtilityTest {

    @Test
    void monthTextCountsFromOne() {
        assertEquals("03", new DateUtility(2024, 3, 5).getMonth());
    }
}
