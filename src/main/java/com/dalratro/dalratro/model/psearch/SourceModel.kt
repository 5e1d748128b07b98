/*
 * Wraps a single type string describing a source.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class SourceModel(val type: String) : Serializable
