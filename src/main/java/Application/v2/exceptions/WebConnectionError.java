/*
 * Checked exception with no message, signalling that no web connection could be made.
 */
package Application.v2.exceptions;

public class WebConnectionError extends Exception {
    
}
