/*
 * Defines an Exception subclass that carries no message or cause.
 */
package ca.norvatro.gsfmobile.license

class LicenseNetworkException : Exception()
