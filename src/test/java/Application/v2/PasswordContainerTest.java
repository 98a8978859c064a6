/*
 * Checks that PasswordContainer stores a password, including non-ASCII letters, in an encoded form
 * unlike the plain text, and that a container built from that form decodes back the same chars.
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PasswordContainerTest {

    @Test
    void storedPasswordDecodesBack() {
        PasswordContainer container = new PasswordContainer("zażółć123".toCharArray());
        assertNotEquals("zażółć123", container.getEncodedPassword());
        assertArrayEquals("zażółć123".toCharArray(), new PasswordContainer(container.getEncodedPassword()).getDecodedPassword());
    }

    @Test
    void emptyPasswordIsTheOneCharArrayMeaningNoPassword() {
        PasswordContainer container = new PasswordContainer(new char[0]);
        assertEquals("", container.getEncodedPassword());
        assertEquals(1, container.getDecodedPassword().length);
    }
}
