package app.listeners

import app.livelink.TripState
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel

/**
 * The screen that started a live check (LivelinkPresenter) and hears its outcome.
 */
interface LivelinkListener {

    /** The user accepted the checked trip: position, trip, live responses and final state. */
    fun onLivelinkConfirmed(index: Int, trip: MultiTripModel,
                            responses: ArrayList<LinkResponseModel>, state: TripState)

    /** Trip ids that proved unavailable or failed. */
    fun onTripsFailed(ids: ArrayList<String>)

    /** Live data arrived for the selected trip. */
    fun onLinkResponses(responses: ArrayList<LinkResponseModel>, trip: MultiTripModel)
}
