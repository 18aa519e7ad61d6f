/*
 * Signals that the allowed number of consumptions has been used up.
 */
package com.zallavik.model.exceptions;

public class ConsumptionException extends ZallaVikException {

    public ConsumptionException() {
        super("Maximum number of consumptions reached");
    }
}
