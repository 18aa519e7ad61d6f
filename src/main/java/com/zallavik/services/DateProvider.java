/*
 * Supplies the date text that AuthorizationService stamps into each signature.
 */
package com.zallavik.services;

public interface DateProvider {
    String getFormattedDate();
}
