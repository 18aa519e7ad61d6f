package ca.norvatro.gsfmobile.ftp

/**
 * Thrown when the FTP server refuses the login. Carries no message or cause.
 */
class FtpLoginException : Exception()
