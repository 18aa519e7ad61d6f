/*
 * Represents a server-side failure that can carry the parsed ErrorResponse from the server. Only
 * the ErrorResponse constructor sets serverError; every other constructor leaves it null, so the
 * exception behaves like a plain ZallaVikException. toString prefers the server error's own text
 * when one is present, so logs show the server's description instead of the class name and
 * message.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

public class ZallaVikServerException extends ZallaVikException {

    private final ErrorResponse serverError;

    public ErrorResponse getServerError() {
        return serverError;
    }

    public ZallaVikServerException() {
        super();
        serverError = null;
    }

    public ZallaVikServerException(String message) {
        super(message);
        serverError = null;
    }

    public ZallaVikServerException(String message, Throwable cause) {
        super(message, cause);
        serverError = null;
    }

    public ZallaVikServerException(Throwable cause) {
        super(cause);
        serverError = null;
    }


    public ZallaVikServerException(ErrorResponse serverError) {
        super();
        this.serverError = serverError;
    }

    @Override
    public String toString() {
        if (this.serverError == null) {
            return super.toString();
        }
        return this.serverError.toString();
    }
}
