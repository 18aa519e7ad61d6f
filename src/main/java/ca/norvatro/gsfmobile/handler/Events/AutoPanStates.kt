package ca.norvatro.gsfmobile.handler.Events

/**
 * The enclosing class only namespaces AutoPanMode and holds no state.
 */
class AutoPanStates {

    /**
     * AutoPanMode describes the current state of the AutoPan functionality
     * The state can be :
     *   - OnTarget: AutoPan is ON
     *   - Exploring: AutoPan is OFF
     *   - LockedTarget: AutoPan is in AUTO mode
     */
    enum class AutoPanMode {
        OnTarget {
            // getState belongs to this nested class, not to the constant, so calling it needs an
            // AutoPanState instance.
            class AutoPanState {
                /**
                 * @return AutoPanState in an interpreted String form: "AutoPan is ON"
                 */
                fun getState(): String {
                    return "AutoPan is ON"
                }
            }
        },
        Exploring {
            class AutoPanState {
                /**
                 * @return AutoPanState in an interpreted String form: "AutoPan is OFF"
                 */
                fun getState(): String {
                    return "AutoPan is OFF"
                }
            }
        },
        LockedTarget {
            class AutoPanState {
                /**
                 * @return AutoPanState in an interpreted String form: "AutoPan is in AUTO mode"
                 */
                fun getState(): String {
                    return "AutoPan is in AUTO mode"
                }
            }
        }
    }
}
