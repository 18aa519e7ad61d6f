package ca.norvatro.gsfmobile.settings

/**
 * What the settings lock dialog asks for: the current password (CONFIRMING) or a new one
 * (INSERTING_NEW).
 */
enum class PwdState {
    CONFIRMING,
    INSERTING_NEW
}
