package Application.v2.exceptions;

public class OperationStatusException extends Exception {
    
    /** Status operacji */
    public final String status;

    /**
     * m becomes the exception message; s is kept separately in status.
     */
    public OperationStatusException(String m, String s) {
        super(m);
        this.status = s;
    }

}
