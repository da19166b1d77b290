/*
 * Wraps a script and its options in a JavascriptEvaluator and hands that evaluator to the
 * orchestrator's checkOrcaIsOk as its callback.
 */
package orchestrator

internal class EvaluateJavascriptCoroutine(
    private val orchestrator: Orchestrator,
    private val script: String,
    private val revive: Boolean,
    private val callback: ((String?) -> Unit)?
) {
    fun run() {
        orchestrator.checkOrcaIsOk(JavascriptEvaluator(orchestrator, script, revive, callback))
    }
}
