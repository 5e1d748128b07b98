/*
 * Serializable pair that names a stored object by its key and its bucket.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

data class S3Model(
    val key: String,
    val bucket: String) : Serializable
