package Application.v2;

import Application.v2.exceptions.CardNotFoundException;
import Application.v2.exceptions.CardTerminalDriverException;
import Application.v2.exceptions.InvalidAPDUException;
import Application.v2.exceptions.TerminalNotFoundException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Class to manage Terminal/Card Communication/Apdu service
 *
 */
public class TM {

    public static final String CARD_CHECKING_APDU = "00A4040C06FF544143484F";
    public static final String SELECT_CARD_PUBLIC_ID_APDU = "00A4020C020002";
    public static final String READ_CARD_PUBLIC_ID_APDU = "00B0000019";
    public static final String RESULT_OK_APDU = "9000";

    protected List<CardTerminal> terminals() throws CardException {
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminals = factory.terminals();
        return terminals.list();
    }

    public void resetCard(CardTerminal terminal) throws CardException, IOException {
        terminal.connect("*").disconnect(false);
        terminal.connect("*").disconnect(true);
    }

    public String getCardSerialNumber(CardTerminal terminal, boolean requireCompanyCard) throws CardException, CardNotFoundException, InvalidAPDUException {
        String res;

        if (!terminal.isCardPresent()) {
            throw new CardNotFoundException();
        }

        try {
            resetCard(terminal);
        } catch (IOException | CardException e) {
            throw new CardException("Can't reset card!");
        }
        if(!requireCompanyCard) {
            /* 
            *  Without company card a dummy value that looks like a card_number is returned.
            */
            return "121212121212";
        }
        /* select card public id */
        res = transceiveAPDU(terminal, SELECT_CARD_PUBLIC_ID_APDU);
        if (!res.equals(RESULT_OK_APDU)) {
            throw new CardException("Error: card serial number couldn't have been retrieved! Card response was: " + res);
        }

        res = transceiveAPDU(terminal, READ_CARD_PUBLIC_ID_APDU);

        if (res.length() < 2 * 11 + 4 + 1) {
            throw new CardException("Error: card serial number response is invalid! Card response was: " + res);
        }

        /* the first 8 bytes are an unsigned number: one from 0x80... would overflow a signed long */
        long nr = Long.parseUnsignedLong(res.substring(0, 16), 16);
        return Long.toUnsignedString(nr);
    }

    /**
     * check if the card supplied by a terminal is a "company credited" card
     *
     * @param terminal CardTerminal to check
     * @param requireCompanyCard if false, any present card is accepted
     * @return true if a matching card is present
     * @throws CardException
     */
    public boolean hasCompanyCard(CardTerminal terminal, boolean requireCompanyCard) throws CardException {
        try {
            /*
             * 0. if card is not present, we return false
             */
            if (!terminal.isCardPresent()) {
                return false;
            }

            /*
             * 1. check company id
             */
            String rAPDU = transceiveAPDU(terminal, TM.CARD_CHECKING_APDU);
            /* 
             *  we add additional check to overwrite company id -
             *  it's required if we don't want to use company card
             */
            return (rAPDU.equals(RESULT_OK_APDU) || !requireCompanyCard);
        } catch (CardException exception) {
            /*
             * delay first exception throw, try to fix problem with pray to
             * machine spirit
             */
            prayToMachineSpirit();
            /* throw after prayToMachineSpirit() */
            throw exception;
        } catch (InvalidAPDUException exception) {
            DebugUtils.getInstance().log("Error: invalid card checking APDU!");
            return false;
        }
    }

    public String transceiveAPDU(CardTerminal terminal, String requestAPDU) throws CardException, InvalidAPDUException {
        Card card = terminal.connect("*");
        CardChannel channel = card.getBasicChannel();
        ResponseAPDU cardResponse;

        try {
            cardResponse = channel.transmit(new CommandAPDU(Utils.HexStringToBytes(requestAPDU)));
        } catch (IllegalArgumentException exception) {
            throw new InvalidAPDUException();
        }

        return Utils.BytesToHexString(cardResponse.getBytes());
    }

    /**
     * hack to get around java problems with closing PCSC context on smartcard
     * errors
     */
    public void prayToMachineSpirit() {
        try {
            Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            if (contextId.getLong(pcscterminal) != 0L) {

                Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext",
                        new Class[]{Integer.TYPE});
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);

                long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[]{new Integer(SCARD_SCOPE_USER.getInt(pcsc))}));
                contextId.setLong(pcscterminal, newId);

                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();

                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);

                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");

                clearMap.invoke(fieldTerminals.get(terminals));
            }

        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                | NoSuchFieldException | NoSuchMethodException | SecurityException
                | InvocationTargetException e) {

            /* 
             *  ignored: the internal smartcardio classes may not be accessible
             */
        }
    }

    /**
     * Function returns CardTerminal instance by it's name.
     *
     * @param name String value of terminal's name
     * @return matching CardTerminal object
     * @throws CardNotFoundException
     * @throws CardTerminalDriverException
     * @throws TerminalNotFoundException if no terminal with given name is found
     */
    public CardTerminal getTerminalByName(String name) throws CardNotFoundException, CardTerminalDriverException, TerminalNotFoundException {
        if (name == null) {
            throw new TerminalNotFoundException();
        }

        try {
            for (CardTerminal ct : terminals()) {
                if (ct.getName().equals(name)) {
                    return ct;
                }
            }
        } catch (CardException cardException) {
            throw new TerminalNotFoundException();
        }

        throw new TerminalNotFoundException();
    }

    public void cards() {
        try {
            for (CardTerminal cardTerminal : terminals()) {
                boolean isCompanyCard = false, isCardPresent;
                String nr = "";

                isCardPresent = cardTerminal.isCardPresent();

                if (isCardPresent && hasCompanyCard(cardTerminal, true)) {
                    isCompanyCard = true;
                    nr = getCardSerialNumber(cardTerminal, true); /* check connected card sn */
                }

                System.out.println(cardTerminal.getName() + ", isCardPresent=" + isCardPresent + ", isCompanyCard=" + String.valueOf(isCompanyCard) + ", public_id=" + nr);
            }
        } catch (CardNotFoundException | InvalidAPDUException | CardException cnfe) {
            Logger.getLogger(TM.class.getName()).log(Level.SEVERE, null, cnfe);
        }
    }

    public void list() {
        try {
            for (CardTerminal cardTerminal : terminals()) {
                System.out.println(cardTerminal.getName() + ", isCardPresent=" + cardTerminal.isCardPresent());
            }
        } catch (CardException ex) {
            Logger.getLogger(TM.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
