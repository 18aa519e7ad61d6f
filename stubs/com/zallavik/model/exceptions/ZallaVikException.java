// Stand-in for the licensing library's base exception (com.zallavik.model.exceptions.ZallaVikException),
// which the first commit does not hold. Unchecked: the library's callers throw it without a throws clause.
package com.zallavik.model.exceptions;

public class ZallaVikException extends RuntimeException {

    public ZallaVikException() {
        super();
    }

    public ZallaVikException(String message) {
        super(message);
    }

    public ZallaVikException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZallaVikException(Throwable cause) {
        super(cause);
    }

    protected ZallaVikException(String message, Throwable cause,
                    boolean enableSuppression,
                    boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
