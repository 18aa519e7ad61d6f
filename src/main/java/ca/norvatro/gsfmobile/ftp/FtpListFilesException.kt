package ca.norvatro.gsfmobile.ftp

/**
 * Raised when a remote folder cannot be listed. Holds no message or cause, so handlers can tell it
 * apart by type only.
 */
class FtpListFilesException : Exception()
