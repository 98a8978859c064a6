package Application.v2.exceptions;

/**
 * Błąd reprezentujący nieprawidłowy komunikat APDU.
 */
public class InvalidAPDUException extends Exception {
    
}
