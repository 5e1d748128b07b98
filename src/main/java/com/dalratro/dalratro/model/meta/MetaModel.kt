/*
 * Carries offset, limit and count integers, any of which may be null.
 */
package com.dalratro.dalratro.model.meta

import java.io.Serializable

data class MetaModel(
    val offset: Int?,
    val limit: Int?,
    val count: Int?,
) : Serializable
