/*
 * Wraps a generated form's top-level fields, serializing each one under a single "fields" array
 * and looking up top-level fields by id.
 */
package com.dalratro.dalratro.model.booking

import app.util2.AppLogger
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class GenerationResultModel(
    val fields: List<FieldModel>
) : Serializable {
    // Build a JSONObject from FieldModel objects
    fun getJSONCompleteObject(): JSONObject {
        val jsonArray = JSONArray()
        for (fieldModel: FieldModel in fields) {
            jsonArray.put(fieldModel.getJSONObject())
        }
        val jsonObject = JSONObject()
        try {
            jsonObject.put("fields", jsonArray)
        } catch (e: JSONException) {
            AppLogger.logError("GenerationResultModel", "Exception", e)
        }
        return jsonObject
    }

    /**
     * Searches only the top-level list, unlike FieldModel.getFieldModelById, so nested ids are not
     * found. A null id or no match returns null, and with duplicate ids the first one wins.
     */
    fun getRootFieldById(id_: String?): FieldModel? {
        id_ ?: return null
        for (model: FieldModel in fields) {
            if (model.id == id_) {
                return model
            }
        }
        return null
    }
}
