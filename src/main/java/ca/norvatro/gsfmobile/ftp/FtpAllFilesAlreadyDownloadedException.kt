/*
 * Exception type with no message, cause or fields; only its class tells it apart.
 */
package ca.norvatro.gsfmobile.ftp

class FtpAllFilesAlreadyDownloadedException : Exception()
