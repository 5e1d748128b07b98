/*
 * Serializable holder for the data sources, which is a single non-null localities string.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class DataSourcesModel(
    val localities: String,
) : Serializable
