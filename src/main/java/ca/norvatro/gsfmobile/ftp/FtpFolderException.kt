package ca.norvatro.gsfmobile.ftp

/**
 * Thrown when the requested folder cannot be entered on the FTP server. Carries no message or
 * cause.
 */
class FtpFolderException : Exception()
