/*
 * Checked exception with no message, signalling that the login data were rejected.
 */
package Application.v2.exceptions;

public class LogInDataException extends Exception {
    
}
