/*
 * Checked exception with no message, thrown when no card is found.
 */
package Application.v2.exceptions;

public class CardNotFoundException extends Exception {

}
