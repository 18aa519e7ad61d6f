package ca.norvatro.gsfmobile.ui

/* Step that intentionally does nothing. */
class NoOpTransferStep {
    /**
     * Returns Unit with no side effects, so it can stand in as any step.
     */
    operator fun invoke(){
    }
}
