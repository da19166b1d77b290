package orchestrator

internal class ActivityAttachCoroutine(
    private val orchestrator: TRDialogNonActivity
) {
    fun run() {
        // Does nothing when no activity is attached.
        orchestrator.activity?.let { orchestrator.onDestroy(it) }
    }
}
