package ca.norvatro.gsfmobile.log

/**
 * An error whose message is meant for the user, shown as it is by the handlers that catch it.
 */
class ApplicationException(message: String) : Exception(message)
