package ca.norvatro.gsfmobile.handler.Events

/**
 * This class only namespaces EventType and holds no state.
 */
class InputEvent {
    /**
     * EventType generalizes the possible input events to 2 types of clicks:
     *  - Short (i.e. regular) Click
     *  - Long Click
     */
    enum class EventType {
        CLICK,
        LONG_CLICK
    }
}
