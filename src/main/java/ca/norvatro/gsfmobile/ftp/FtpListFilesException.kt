package ca.norvatro.gsfmobile.ftp

/**
 * Thrown when a folder listing fails. Carries no message or cause, whatever the underlying
 * failure.
 */
class FtpListFilesException : Exception()
