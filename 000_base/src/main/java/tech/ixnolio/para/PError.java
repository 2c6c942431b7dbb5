/*
 * Unchecked business exception holding a numeric code and a message, and the message is also
 * handed to RuntimeException.
 */
package tech.ixnolio.para;

/**
 * 带错误码的业务异常，应答为 {"err": code, "info": message}。
 */
public class PError extends RuntimeException {

    public final int code;
    public final String message;

    public PError(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
