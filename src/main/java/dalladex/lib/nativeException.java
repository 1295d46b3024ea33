package dalladex.lib;

/**
 * Extends Throwable directly, so it is checked and is not caught by catch (Exception) blocks.
 */
public class nativeException extends Throwable
{
    private String message;

    /**
     * The text is kept only in the private field and is not passed to Throwable.
     */
    public nativeException(String messageToReturn) {
        message = "null";
        this.message = messageToReturn;
    }
}
