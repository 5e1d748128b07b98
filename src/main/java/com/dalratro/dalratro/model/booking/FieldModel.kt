/*
 * Describes a possibly nested form field, where each child is another FieldModel in the fields
 * list. getFieldModelById and getJSONObject both recurse through that list, so they walk the same
 * tree. The JSON output keeps only ids, child arrays and leaf values, and drops labels, validation
 * and the other metadata.
 */
package com.dalratro.dalratro.model.booking

import app.util2.AppLogger
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class FieldModel(
    val id: String,
    val type: String?,
    var label: String,
    val placeholder: String,
    val validation: ValidationModel,
    val values: List<ValuesModel>?,
    val styles: List<String>?,
    val options: List<OptionsModel>?,
    val fields: List<FieldModel>?,
    val helptext: String,
    val sensitive: Boolean,
    val actions: List<ActionsModel>?,
    var value: Any?,
    var data: Any?,
    var source: String?
) : Serializable {

    /**
     * A field with a non-empty fields list becomes {id, fields:[...]} and its own value is
     * ignored; otherwise it becomes {id}, plus value only when value is non-null. For example,
     * group g holding leaf a valued 5 gives {"id":"g","fields":[{"id":"a","value":5}]}.
     */
    private fun getJSON(model: FieldModel): JSONObject {
        if (model.fields != null && model.fields.size > 0) {
            // Create JSONObject
            val jsonArray = JSONArray()
            for (fieldModel: FieldModel in model.fields) {
                jsonArray.put(getJSON(fieldModel))
            }
            val jsonObject = JSONObject()
            // If put throws, the error is logged and the partly filled object is still returned
            // instead of the exception propagating.
            try {
                jsonObject.put("id", model.id)
                jsonObject.put("fields", jsonArray)
            } catch (e: JSONException) {
                AppLogger.logError("FieldModel", "Exception", e)
            }
            return jsonObject
        } else {
            // Create JSONObject
            val jsonObject = JSONObject()
            try {
                jsonObject.put("id", model.id)
                if (model.value != null) {
                    jsonObject.put("value", model.value)
                }
            } catch (e: JSONException) {
                AppLogger.logError("FieldModel", "Exception", e)
            }
            return jsonObject
        }
    }

    /**
     * Checks this field first, then each child subtree depth-first in list order, and returns the
     * first match. It returns null when no field in the tree has the id.
     */
    fun getFieldModelById(id: String): FieldModel? {
        if (this.id == id) {
            return this
        } else if (fields != null) {
            for (fieldModel: FieldModel in fields) {
                fieldModel.getFieldModelById(id)?.let { f ->
                    return f
                }
            }
        }
        return null
    }

    fun getJSONObject(): JSONObject {
        return getJSON(this)
    }
}
