/*
 * Serializable value holding one localities string, with data-class equality and copy.
 */
package com.dalratro.dalratro.model.meta

import java.io.Serializable

data class DataSourcesModel(
    val localities: String
) : Serializable
