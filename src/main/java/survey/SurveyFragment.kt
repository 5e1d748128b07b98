/*
 * Shows a row of eleven score buttons, a feedback box and a submit button, and turns the
 * ScoreFeedbackViewModel's state stream into screen changes and Event values for the host.
 * onViewCreated builds the model, wires each button tap to selectScore and the submit button to
 * setFeedback followed by submit, then subscribes to states(). onState handles each state by
 * highlighting the chosen button, showing or hiding the feedback box, switching texts or emitting
 * an event. The subscription runs from onViewCreated until onDestroyView, and events raised before
 * setEventListener is called are dropped.
 */
package survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalratro.dalratro.R
import feedback.ScoreFeedbackViewModel
import io.reactivex.disposables.Disposable

/**
 * The after-booking survey: "how likely are you to recommend us" on a 0..10 scale. A low score
 * (below 8) asks for written feedback; a high one invites a Trustpilot review. What the user does
 * is reported to the host through setEventListener; the host decides when to remove the survey.
 * The flow itself is feedback.ScoreFeedbackViewModel's.
 */
class SurveyFragment : Fragment() {

    /** What happened in the survey. */
    sealed class Event {
        /** A high score was given and the user chose to review on Trustpilot. */
        data class Trustpilot(val score: Int) : Event()
        /** The survey is over (after feedback for a low score). */
        object Done : Event()
        /** A score was submitted without written feedback. */
        data class Score(val score: Int) : Event()
        /** A score was submitted with written feedback. */
        data class Feedback(val score: Int, val feedback: String) : Event()
        /** The survey was closed without finishing. */
        object Dismiss : Event()
    }

    /**
     * Null until setEventListener is called; emit does nothing while it is null.
     */
    private var eventListener: ((Event) -> Unit)? = null
    /**
     * Set in onViewCreated, with a new model for each view; onState reads the chosen score from it
     * through getScore.
     */
    private var viewModel: ScoreFeedbackViewModel? = null
    /**
     * Holds the states() subscription so onDestroyView can dispose it.
     */
    private var subscription: Disposable? = null
    /**
     * Buttons in score order, so a button's index equals its score; highlight depends on this.
     */
    private val scoreViews = ArrayList<TextView>()

    fun setEventListener(listener: (Event) -> Unit) {
        eventListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_survey, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model = ScoreFeedbackViewModel(requireContext())
        viewModel = model

        val scores = view.findViewById<LinearLayout>(R.id.survey_scores)
        // Emptied before refilling, so buttons left from an earlier view cannot shift the match
        // between index and score.
        scoreViews.clear()
        for (score in 0..10) {
            val scoreView = inflater().inflate(R.layout.item_survey_score, scores, false) as TextView
            scoreView.text = score.toString()
            scoreView.tag = "survey_score_$score"
            // Each lambda captures its own loop value, so tapping the button labelled 3 calls
            // selectScore(3).
            scoreView.setOnClickListener { model.selectScore(score) }
            scores.addView(scoreView)
            scoreViews.add(scoreView)
        }

        val feedback = view.findViewById<EditText>(R.id.survey_feedback)
        view.findViewById<View>(R.id.survey_submit).setOnClickListener {
            // The trimmed text is handed to the model on every tap, just before submit, so the
            // model judges the current entry; a blank entry arrives as an empty string.
            model.setFeedback(feedback.text.toString().trim())
            model.submit()
        }
        // Close goes straight to the host and leaves the model's state as it is.
        view.findViewById<View>(R.id.survey_close).setOnClickListener { emit(Event.Dismiss) }

        subscription = model.states().subscribe { onState(view, it) }
    }

    override fun onDestroyView() {
        // Disposed before super, so no state reaches onState while this view is being torn down;
        // the field is then nulled.
        subscription?.dispose()
        subscription = null
        super.onDestroyView()
    }

    private fun inflater(): LayoutInflater = LayoutInflater.from(requireContext())

    private fun onState(view: View, state: ScoreFeedbackViewModel.Event) {
        val feedback = view.findViewById<EditText>(R.id.survey_feedback)
        val submit = view.findViewById<TextView>(R.id.survey_submit)
        val message = view.findViewById<TextView>(R.id.survey_message)
        // Null when there is no model or no score; highlight then marks no button and the
        // completion event falls back to 10.
        val score = viewModel?.getScore()
        when (state) {
            is ScoreFeedbackViewModel.Event.Initial -> {
                feedback.visibility = View.GONE
                submit.visibility = View.GONE
            }
            is ScoreFeedbackViewModel.Event.LowScoreSelected -> {
                highlight(score)
                message.setText(R.string.survey_low_score_question)
                feedback.visibility = View.VISIBLE
                submit.setText(R.string.survey_submit)
                submit.visibility = View.VISIBLE
            }
            is ScoreFeedbackViewModel.Event.HighScoreSelected -> {
                highlight(score)
                message.setText(R.string.survey_high_score_question)
                feedback.visibility = View.GONE
                submit.setText(R.string.survey_submit)
                submit.visibility = View.VISIBLE
            }
            is ScoreFeedbackViewModel.Event.SelectedScore -> {
                // Score is emitted first, then afterSubmit swaps the screen to its closing message
                // and button.
                emit(Event.Score(state.score))
                afterSubmit(view, state.score)
            }
            is ScoreFeedbackViewModel.Event.SubmittedFeedback -> {
                emit(Event.Feedback(state.score, state.feedback))
                afterSubmit(view, state.score)
            }
            is ScoreFeedbackViewModel.Event.HighScoreCompleted -> emit(Event.Trustpilot(score ?: 10))
            is ScoreFeedbackViewModel.Event.LowScoreCompleted -> emit(Event.Done)
        }
    }

    /** After the first submit, a second tap finishes: Trustpilot for a high score, Done otherwise. */
    private fun afterSubmit(view: View, score: Int) {
        view.findViewById<View>(R.id.survey_scores).isEnabled = false
        view.findViewById<View>(R.id.survey_feedback).visibility = View.GONE
        val message = view.findViewById<TextView>(R.id.survey_message)
        val submit = view.findViewById<TextView>(R.id.survey_submit)
        // 8 is the boundary: a score of 8 gets the review message and button, while a 7 gets the
        // thanks message and the done label.
        if (score >= 8) {
            message.setText(R.string.survey_trustpilot_message)
            submit.setText(R.string.survey_trustpilot)
        } else {
            message.setText(R.string.survey_thanks)
            submit.setText(R.string.booking_done)
        }
    }

    private fun highlight(score: Int?) {
        for ((index, scoreView) in scoreViews.withIndex()) {
            // With score 5, only the button at index 5 (labelled 5) is marked; null matches no
            // index, so every button is reset.
            val selected = index == score
            scoreView.setBackgroundResource(if (selected) R.drawable.booking_radio_border_checked else R.drawable.booking_radio_border)
            scoreView.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.w_wanderblu else R.color.w_obsidian))
        }
    }

    private fun emit(event: Event) {
        eventListener?.invoke(event)
    }

    companion object {
        fun newInstance(): SurveyFragment = SurveyFragment()
    }
}
