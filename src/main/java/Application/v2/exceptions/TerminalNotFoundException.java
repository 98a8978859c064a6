/*
 * Checked exception with no message, thrown when no card terminal is found.
 */
package Application.v2.exceptions;

public class TerminalNotFoundException extends Exception {

    
}
