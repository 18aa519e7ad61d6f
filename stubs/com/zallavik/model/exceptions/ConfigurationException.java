// Stand-in for the licensing library's com.zallavik.model.exceptions.ConfigurationException:
// raised when a configuration is built without a required value.
package com.zallavik.model.exceptions;

public class ConfigurationException extends ZallaVikException {

    public ConfigurationException(String message) {
        super(message);
    }
}
