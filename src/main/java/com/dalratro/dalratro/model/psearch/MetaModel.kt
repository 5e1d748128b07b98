/*
 * Holds paging values offset, limit and count together with trip details.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class MetaModel( //psearch response.meta
    val offset: Int,
    val limit: Int,
    val count: Int,
    val trips: TripsModel
): Serializable
