/*
 * Serializable promo record holding promo_id, label and type as strings.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class PromosModel(val promo_id: String, val label: String, val type: String) : Serializable
