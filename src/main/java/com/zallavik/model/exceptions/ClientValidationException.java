package com.zallavik.model.exceptions;

/**
 * Thrown when client-side validation fails. All five constructors pass straight through to the
 * matching ZallaVikException constructor.
 */
public class ClientValidationException extends ZallaVikException {

    public ClientValidationException() {
        super();
    }

    public ClientValidationException(String message) {
        super(message);
    }

    public ClientValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientValidationException(Throwable cause) {
        super(cause);
    }

    public ClientValidationException(String message, Throwable cause,
                    boolean enableSuppression,
                    boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
