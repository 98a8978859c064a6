/*
 * Checked exception with no message, signalling that the login attempt limit is used up.
 */
package Application.v2.exceptions;

public class LogInLimitOutException extends Exception{
    
}
