/*
 * Declares an exception type that carries no message, cause or extra fields.
 */
package ca.norvatro.gsfmap.geogsf

class InvalidGeoGsfException : Exception()
