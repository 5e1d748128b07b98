/*
 * Serializable wrapper around one DataSourcesModel; data-class equality compares that field.
 */
package com.dalratro.dalratro.model.meta

import java.io.Serializable

data class BookingMetaModel(
    val dataSources: DataSourcesModel
) : Serializable
