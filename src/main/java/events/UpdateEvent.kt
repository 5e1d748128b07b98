package events

/**
 * A change in the booking form, posted on the EventBus by the form's fields (select and country
 * spinners, multiple-choice groups, the billing section) and received by NativeBookingActivity.
 * action says what changed ("update_action", "update_multiple_choice_input_field",
 * "country_changed", "state_changed"); fieldId and fieldValue name the field and its new value.
 */
class UpdateEvent @JvmOverloads constructor(
    val action: String,
    val fieldId: String? = null,
    val fieldValue: String? = null
)
