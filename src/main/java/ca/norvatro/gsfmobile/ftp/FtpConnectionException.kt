/*
 * Exception type with no message, cause or fields; only its class identifies it.
 */
package ca.norvatro.gsfmobile.ftp

class FtpConnectionException : Exception()
