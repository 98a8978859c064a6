/*
 * Checked exception that pairs an error message with the status string of the operation.
 */
package Application.v2.exceptions;

public class OperationStatusException extends Exception {
    
    /** Status operacji */
    public final String status;

    public OperationStatusException(String message, String status) {
        super(message);
        this.status = status;
    }

}
