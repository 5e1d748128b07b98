/*
 * Groups promotion ids into applied, enabled and auto-enabled lists, with definitions keyed by
 * string.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class PromotionModel(val applied: List<String>,
                          val enabled: List<String>,
                          val auto_enabled: List<String>,
                          val definitions: Map<String, PromotionDefinitionModel>) : Serializable {
}
