package ca.norvatro.gsfmobile.settings

import kotlinx.serialization.Serializable

/**
 * The portal's answer to /api/Auth/login; accessToken is sent as the bearer token of later calls.
 */
@Serializable
data class ResponseToken(val accessToken: String)
