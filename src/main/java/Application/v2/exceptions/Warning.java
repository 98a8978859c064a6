package Application.v2.exceptions;

/**
 * Rzucenie tego wyjątku oznacza sytuację wymagającą interwencji użytkownika, ale niekoniecznie krytyczną.
 */
public class Warning extends Exception {

    /**
     * Only a message is kept; no cause can be attached through this constructor.
     */
    public Warning(String message) {
        super(message);
    }
    
}
