/*
 * Serializable trip entry grouping its id with its promos, line items and notices.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class TripsItemModel(val id: String, val promos: List<PromosModel>,
                          val lineItems: List<LineItemModel>,
                          val notices: List<NoticesModel>) : Serializable
