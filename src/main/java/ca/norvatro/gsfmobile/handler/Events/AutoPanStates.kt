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
            /**
             * @return AutoPanState in an interpreted String form: "AutoPan is ON"
             */
            override fun getState(): String {
                return "AutoPan is ON"
            }
        },
        Exploring {
            /**
             * @return AutoPanState in an interpreted String form: "AutoPan is OFF"
             */
            override fun getState(): String {
                return "AutoPan is OFF"
            }
        },
        LockedTarget {
            /**
             * @return AutoPanState in an interpreted String form: "AutoPan is in AUTO mode"
             */
            override fun getState(): String {
                return "AutoPan is in AUTO mode"
            }
        };

        abstract fun getState(): String
    }
}
