package feedback

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * View model implementation of a feedback component with an embedded
 * scoring widget.
 *
 * WARNING: the implementation is not thread-safe
 *
 * Selecting a score moves from Idle to Selecting. The first submit moves to
 * Submitting and emits the score with any feedback; every later submit emits
 * the completion event for a low (below 8) or high score.
 */
class ScoreFeedbackViewModel(context: Context) {
    /**
     * A BehaviorSubject replays the latest event to each new subscriber, starting with Initial.
     */
    private val stateSubject = BehaviorSubject.createDefault<Event>(Event.Initial)
    private var state: ScoreFeedbackState = ScoreFeedbackState.IdleState
    private var score: Int? = null
    private var feedback: String? = null

    fun states(): Observable<Event> = stateSubject

    fun setFeedback(newFeedback: String?) {
        this.feedback = newFeedback
    }

    /**
     * A null score still moves to Selecting but emits nothing, and submit then returns early.
     */
    fun selectScore(newScore: Int?) {
        this.score = newScore
        this.state = ScoreFeedbackState.SelectingState
        newScore?.let {
            // The threshold is 8: a score of 7 is low and 8 is high.
            if (newScore < 8) stateSubject.onNext(Event.LowScoreSelected)
            else {
                // High scores drop any typed feedback, so their first submit emits SelectedScore.
                this.setFeedback(null)
                stateSubject.onNext(Event.HighScoreSelected)
            }
        }
    }

    fun getScore(): Int? = score

    fun submit() {
        val score = this.score
        if (score == null) return // Just make sure there's always a score

        // We have a score selected and maybe some feedback
        if (this.state is ScoreFeedbackState.SelectingState) {
            // Nothing in this class leaves Submitting except selectScore, so each later submit
            // repeats the completion event.
            this.state = ScoreFeedbackState.SubmittingState
            val feedback = this.feedback
            // An empty string counts as no feedback.
            if (feedback.isNullOrEmpty()) stateSubject.onNext(Event.SelectedScore(score))
            else stateSubject.onNext(Event.SubmittedFeedback(feedback, score))
        } else if (this.state is ScoreFeedbackState.SubmittingState) {
            if (score < 8) stateSubject.onNext(Event.LowScoreCompleted)
            else stateSubject.onNext(Event.HighScoreCompleted)
        } else if (this.state is ScoreFeedbackState.IdleState) {
            // noop
        }
    }

    sealed class Event {
        object Initial: Event()
        object HighScoreSelected: Event()
        object LowScoreSelected: Event()
        object HighScoreCompleted: Event()
        object LowScoreCompleted: Event()
        data class SelectedScore(val score: Int): Event()
        data class SubmittedFeedback(val feedback: String, val score: Int): Event()
    }

    sealed class ScoreFeedbackState {
        object IdleState : ScoreFeedbackState()
        object SelectingState : ScoreFeedbackState()
        object SubmittingState : ScoreFeedbackState()
    }
}
