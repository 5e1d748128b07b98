package app.livelink

/**
 * What the live-check modal tells its presenter.
 */
interface LivelinkContract {

    /** The modal closed with the user's consent: go on with the checked trip. */
    fun onConfirm()

    /** The user closed the modal while the check was running. */
    fun cancel()
}
