package raltenex;

/**
 * Unchecked, so remote interfaces need not declare it; a call waiting on a closed connection
 * throws it.
 */
public class RaltenexException extends RuntimeException {
    public RaltenexException(String message) {
        super(message);
    }

    /**
     * An object cannot be exported under a type it does not implement.
     */
    public static class Incompatible extends RaltenexException {
        public Incompatible(String message) {
            super(message);
        }
    }
}
