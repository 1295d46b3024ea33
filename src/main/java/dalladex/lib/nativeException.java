package dalladex.lib;

/**
 * Thrown by the native library; unchecked, so the calls into it need not declare it.
 */
public class nativeException extends RuntimeException
{
    private String message;

    /**
     * The text is kept in the private field and is also passed to Throwable.
     */
    public nativeException(String messageToReturn) {
        super(messageToReturn);
        message = "null";
        this.message = messageToReturn;
    }
}
