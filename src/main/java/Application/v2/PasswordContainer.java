package Application.v2;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

/**
 * Class-container for obfuscated user password. Contains helpful functions for decoding and encoding the password.
 */
public class PasswordContainer
{
    private String encodedPassword; //encoded (encrypted) password, Base64 format

    /**
     * Default constructor for creation of object containing empty password.
     */
    public PasswordContainer()
    {
        encodedPassword = "";
    }

    /**
     * constructor used for creation object with encoded Base64 password.
     * @param encodedPassword String of base64 password (as encoded)
     */
    public PasswordContainer(String encodedPassword)
    {
        this.encodedPassword = encodedPassword;
    }

    /**
     * Constructor using decoded password and encrypting it. Used for creation of object with particular password.
     * @param decodedPassword Password to be encoded and then set as an object password
     */
    public PasswordContainer(char[] decodedPassword)
    {
        this.encodedPassword = encrypt(decodedPassword);
    }

    /**
     * Returns encoded (Base64) password of the object
     * @return String value of base64 encoded password
     */
    public String getEncodedPassword()
    {
        return encodedPassword;
    }


    /**
     * Function decodes and returns user password (array on signs, sequence).
     * @return char array of decoded password
     */
    public char[] getDecodedPassword()
    {
        return decrypt(encodedPassword);
    }


    /**
     * Function used for setting the password as an encoded String (Base64)
     * @param password String of password, base64 encoded
     */
    public void setEncodedPassword(String password)
    {
        this.encodedPassword = password;
    }

    /**
     * Function used for setting the password as a decoded char sequence. Encripts the password given as a parameter and assignes value
     * to the object.
     * @param password Password to be encrypted
     */
    public void setDecodedPassword(char[] password)
    {
        this.encodedPassword = encrypt(password);
    }

    /**
     * Function encrypting given plain-text decoded password to the Base64 string.
     * @param source Password to be transformed
     * @return Encrypted password as String (Base64 encoded)
     */
    private String encrypt(char[] source)
    {
        if (source.length <= 1) {
            return "";
        }

        try {
            //each char is XORed with its (already transformed) successor
            char[] dest = new char[source.length];
            System.arraycopy(source, 0, dest, 0, source.length);

            for (int i = source.length - 1; i >= 0; i--) {
                dest[i] ^= dest[(i + 1) % dest.length];
            }

            ByteBuffer buf = Charset.forName("UTF-8").encode(CharBuffer.wrap(dest));

            byte[] passwordBytes = new byte[buf.remaining()];
            buf.get(passwordBytes);

            return DatatypeConverter.printBase64Binary(passwordBytes);
        }
        catch (Exception exception) {
            return "";
        }
    }

    /**
     * Function decrypting given String encoded in Base64
     * @param source String to decrypt
     * @return char array of original password
     */
    private char[] decrypt(String source)
    {
        if(source.equals(""))
        {
            return new char[1];   //default char array of length 1
        }

        try
        {
            byte[] passwordBytes = DatatypeConverter.parseBase64Binary(source);
            CharBuffer buf = Charset.forName("UTF-8").decode(ByteBuffer.wrap(passwordBytes));

            char[] decoded = new char[buf.remaining()];
            buf.get(decoded);

            for (int i = 0; i < decoded.length; i++)
            {
                decoded[i] ^= decoded[(i + 1) % decoded.length];
            }

            return decoded;
        }
        catch (Exception exception)
        {
            return new char[1]; //same as above, default length 1 array in case of exception with b64 conversion
        }
    }
}
