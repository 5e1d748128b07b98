/*
 * Walks every field of the form depth-first, root fields and then their nested fields. For each
 * action whose rules all hold against the values now in the form model, it changes the views under
 * the container. It keeps no state between calls, so the model is the only source of values, and a
 * changed value must be in the model before update runs. Nothing is reset between runs, so a view
 * keeps the visibility or options the last matching step gave it, even after its rule stops
 * matching.
 */
package formactions

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import app.trips.FieldViewFactory
import com.dalratro.dalratro.model.booking.ActionsModel
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.booking.MatchModel
import com.dalratro.dalratro.model.booking.OptionsModel

/**
 * Applies the form's field actions to the views built for it. A field's action holds match rules
 * and steps to do: when every rule matches (the value of field `id` is one of `values`, if given,
 * and none of `notValues`, if given), each step runs: `show` shows or hides the field's view, and
 * `replace` swaps the options of the field's select spinner. Views are found by the tag equal to
 * the field id (a select's label and parent row by "<id>_label" and "<id>_parent_field").
 */
object FormActionManager {

    /** Applies the actions once the sections have built their views. */
    fun initialize(container: ViewGroup, form: GenerationResultModel?) {
        // Same work as update; only the time of the call differs.
        update(container, form)
    }

    /** Applies the actions again after a field value changed. */
    fun update(container: ViewGroup, form: GenerationResultModel?) {
        if (form == null) return
        for (field in form.fields) {
            applyActions(container, form, field)
        }
    }

    private fun applyActions(container: ViewGroup, form: GenerationResultModel, field: FieldModel) {
        field.actions?.forEach { action ->
            if (matches(form, action)) {
                apply(container, field, action)
            }
        }
        field.fields?.forEach { applyActions(container, form, it) }
    }

    /**
     * An action with an empty match list always applies, since all() over no rules is true.
     */
    internal fun matches(form: GenerationResultModel, action: ActionsModel): Boolean =
        action.match.all { matches(form, it) }

    private fun matches(form: GenerationResultModel, rule: MatchModel): Boolean {
        // Values are compared as text, so a field value 2 matches a rule value "2". With rule
        // values ["US","CA"], the value "CA" passes and "MX" fails. A field that is not found
        // gives null, which fails any values list but passes any notValues list.
        val value = findField(form, rule.id)?.value?.toString()
        val values = rule.values?.map { it.toString() }
        val notValues = rule.notValues?.map { it.toString() }
        if (values != null && !values.contains(value)) return false
        if (notValues != null && notValues.contains(value)) return false
        return true
    }

    /**
     * The first root whose tree holds the id wins, so a duplicated id reads the earlier field.
     */
    private fun findField(form: GenerationResultModel, id: String): FieldModel? {
        for (root in form.fields) {
            root.getFieldModelById(id)?.let { return it }
        }
        return null
    }

    private fun apply(container: ViewGroup, field: FieldModel, action: ActionsModel) {
        for (step in action._do) {
            step.show?.let { show ->
                val visibility = if (show) View.VISIBLE else View.GONE
                val parent = container.findViewWithTag<View>(field.id + "_parent_field")
                if (parent != null) {
                    parent.visibility = visibility
                } else {
                    container.findViewWithTag<View>(field.id)?.visibility = visibility
                    container.findViewWithTag<View>(field.id + "_label")?.visibility = visibility
                }
            }
            step.replace?.options?.let { options ->
                val spinner = container.findViewWithTag<View>(field.id)
                if (spinner is Spinner) {
                    FieldViewFactory.updateSelectOptions(spinner, ArrayList<OptionsModel>(options))
                }
            }
        }
    }
}
