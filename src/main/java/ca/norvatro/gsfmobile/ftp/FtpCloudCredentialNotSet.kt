/*
 * Exception type with no message, cause or fields; callers match on its class.
 */
package ca.norvatro.gsfmobile.ftp

class FtpCloudCredentialNotSet : Exception()
