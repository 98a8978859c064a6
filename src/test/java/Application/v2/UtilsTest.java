/*
 * Checks Utils hex conversion: parsing accepts either letter case and formatting gives upper case,
 * so "00a4FF9000" comes back as "00A4FF9000".
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void hexConvertsBothWays() {
        byte[] bytes = Utils.HexStringToBytes("00a4FF9000");
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, (byte) 0xFF, (byte) 0x90, 0x00}, bytes);
        assertEquals("00A4FF9000", Utils.BytesToHexString(bytes));
    }

    @Test
    void oddLengthIsRejectedButASingleSignGivesNoBytes() {
        // A three-sign string throws, yet a single sign and null both give an empty array rather
        // than an exception.
        assertThrows(IllegalArgumentException.class, () -> Utils.HexStringToBytes("900"));
        assertEquals(0, Utils.HexStringToBytes("9").length);
        assertEquals(0, Utils.HexStringToBytes(null).length);
    }
}
