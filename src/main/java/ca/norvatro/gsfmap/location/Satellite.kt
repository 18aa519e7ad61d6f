/*
 * Holds one satellite's constellation, fix use, signal quality and sky position.
 */
package ca.norvatro.gsfmap.location

data class Satellite(val id: Int, val constellation: Constellation, val usedInFix: Boolean, val quality: Float, val elevation: Float, val azimuth: Float)
