/*
 * Stand-in for a tachograph company card (a device): not a real card. It plugs into a virtual
 * PC/SC reader of vsmartcard-vpcd and answers the APDUs the program sends.
 *
 * java stubs/VirtualCard.java NUMBER [PORT] [--not-company]
 *
 * PORT is the reader's vpcd port on 127.0.0.1 (default 35963, the first reader). The card is in
 * the reader while this runs. With --not-company the tachograph application is missing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;

public class VirtualCard {

    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] TACHOGRAPH_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    private static final byte[] CARD_IDENTIFICATION_FID = {0x00, 0x02};

    private final byte[] cardIdentification = new byte[25];
    private final boolean companyCard;

    VirtualCard(BigInteger number, boolean companyCard) {
        this.companyCard = companyCard;
        byte[] bytes = number.toByteArray();
        int length = Math.min(bytes.length, 8);
        System.arraycopy(bytes, bytes.length - length, cardIdentification, 8 - length, length);
    }

    byte[] answer(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6700);
        }
        switch (apdu[1]) {
            case (byte) 0xA4: /* SELECT */
                byte[] name = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
                if (Arrays.equals(name, TACHOGRAPH_AID)) {
                    return status(companyCard ? 0x9000 : 0x6A82);
                }
                return status(Arrays.equals(name, CARD_IDENTIFICATION_FID) ? 0x9000 : 0x6A82);
            case (byte) 0xB0: /* READ BINARY of the card identification file */
                int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
                if (offset > cardIdentification.length) {
                    return status(0x6B00);
                }
                int wanted = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                int end = wanted == 0 ? cardIdentification.length : Math.min(cardIdentification.length, offset + wanted);
                byte[] data = Arrays.copyOfRange(cardIdentification, offset, end);
                byte[] response = Arrays.copyOf(data, data.length + 2);
                response[data.length] = (byte) 0x90;
                return response;
            default:
                return status(0x6D00);
        }
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    public static void main(String[] args) throws Exception {
        BigInteger number = new BigInteger(args[0]);
        int port = args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : 35963;
        boolean companyCard = !Arrays.asList(args).contains("--not-company");
        VirtualCard card = new VirtualCard(number, companyCard);

        try (Socket socket = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            System.out.println("card " + number + " in the reader at port " + port);
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] reply;
                if (message.length == 1) {
                    if (message[0] != 4) {
                        continue; /* power off, power on, reset: no reply */
                    }
                    reply = ATR;
                } else {
                    reply = card.answer(message);
                }
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            System.out.println("the reader closed the connection");
        }
    }
}
