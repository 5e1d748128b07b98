/*
 * Wraps a single completion flag in a Serializable value.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class MetadataModel(
    val complete: Boolean
): Serializable
