package Application.v2;

/**
 * Class with very common functionalities like converters and similar
 */
public class Utils {

    /**
     * Function returns byte array of given hex-converted string. Example:
     * HexStringToBytes("9000") = {(byte)0x90, (byte)0x00}; Based on form
     * accepted by most of cards apdus, has to have input String of length
     * divisible by 2
     *
     * @param hexString String value to be converted. Should be matching the
     * appropriate format (having even number of signs, consisting digits and
     * signs from range 0-f)
     * @return byte array of converted hexString, empty array for null or a
     * single sign; IllegalArgumentException is thrown for other odd lengths
     */
    public static byte[] HexStringToBytes(String hexString) {
        byte[] result;
        int i, j;

        if (hexString == null || hexString.length() == 1) {
            return new byte[0];
        }
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("String cannot be converted to byte array.");
        }

        result = new byte[hexString.length() / 2];

        for (i = 0, j = 0; i < hexString.length(); i = i + 2, j++) {
            result[j] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }

        return result;
    }

    /**
     * Function converts given byte array to a string with Hex formatted string
     * representation of given bytes
     *
     * @param val byte array to be converted, array must be not null, can have
     * arbitrary positive length
     * @return String value with converted byte array in Hex format
     */
    public static String BytesToHexString(byte[] val) {
        if (val == null) {
            throw new NullPointerException("Value can't be null in ByteConverter.BytesToHexString()");
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < val.length; i++) {
            sb.append(BytesToHexString(val[i]));
            if (i < val.length - 1) {
                sb.append("");
            }
        }

        return sb.toString();
    }

    /**
     * Function returns byte val converted to String representation. Example 0xc1
     * in byte will be converted to String containing chars 'C', '1'.
     * Based on loop implementation and base 16 mathematics.
     *
     * @param val byte to be converted
     * @return String value with two hex digits for given signed byte as a
     * parameter val
     */
    public static String BytesToHexString(byte val) {
        char[] str = new char[2];
        int i;
        int value;

        for (i = 1; i >= 0; i--) {
            value = val & 0x0f;
            if (value < 10) {
                str[i] = (char) ('0' + value);
            } else {
                value -= 10;
                str[i] = (char) ('A' + value);
            }
            val >>= 4;
        }

        return new String(str);
    }
}
