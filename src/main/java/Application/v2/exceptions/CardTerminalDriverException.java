package Application.v2.exceptions;

/**
 * Nieokreślony błąd sterownika czytnika kart
 */
public class CardTerminalDriverException extends Exception {
    
}
