package orchestrator.state

/** States the page reports for the web view that shows its content. */
sealed class BackButtonState

/** The page asks for the abandon button: back asks before leaving. */
object IdleState : BackButtonState()

/** The page asks for the close button: back closes at once. */
object BackButtonMode : BackButtonState()

/** The content has to close. */
object ErrorState : BackButtonState()

/** The page's new content height, in dp. */
data class ResizeState(val height: Float) : BackButtonState()
