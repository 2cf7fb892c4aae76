/*
 * Checked exception that only passes a message string to its caller.
 */
package QuareNor;

public class CustomError extends Exception {
    public CustomError(String msg) {
        super(msg);
    }
}
