/*
 * Models NPS feedback analytics events as a sealed class whose subclasses each carry a score and a
 * booking session id. Shared getters derive the action, category, name and property map from the
 * concrete subclass, using `when` expressions that must cover every subclass. Because these are
 * exhaustive expressions over a sealed class, adding a subclass will not compile until each getter
 * handles it.
 */
package app.analytics

sealed class FeedbackEvent{

    val eventAction: String
        get() {
            // A score or Trustpilot tap counts as a "click", while sending written feedback counts
            // as a "submit".
            return when(this){
                is NPSSubmittedScore,
                is NPSViewTrustPilot -> "click"

                is NPSSubmittedFeedback -> "submit"
            }
        }

    val eventCategory: String
        get() {
            return when(this){
                is NPSSubmittedScore,
                is NPSViewTrustPilot,
                is NPSSubmittedFeedback -> "checkout"
            }
        }

    val eventName: String
        get() {
            return when (this){
                is NPSSubmittedScore -> "nps_score_given"
                is NPSViewTrustPilot -> "trustpilot_button"
                is NPSSubmittedFeedback -> "nps_feedback"
            }
        }

    val properties: Map<String, String>
        get(){
            // The score is sent as text; for example, NPSSubmittedFeedback(9, "s1", "Great")
            // yields {"score":"9","booking_session_id":"s1","review_content":"Great"}.
            return when(this){
                is NPSSubmittedScore -> mapOf(
                        "score" to score.toString(),
                        "booking_session_id" to bookingSessionId
                )

                is NPSViewTrustPilot -> mapOf(
                        "score" to score.toString(),
                        "booking_session_id" to bookingSessionId
                )

                is NPSSubmittedFeedback -> mapOf(
                        "score" to score.toString(),
                        "booking_session_id" to bookingSessionId,
                        "review_content" to feedback
                )
            }
        }

    data class NPSSubmittedScore(val score: Int, val bookingSessionId: String) : FeedbackEvent()

    data class NPSViewTrustPilot(val score: Int, val bookingSessionId: String) : FeedbackEvent()

    data class NPSSubmittedFeedback(val score: Int, val bookingSessionId: String, val feedback: String) : FeedbackEvent()
}
