package com.dalratro.dalratro.model.booking

import java.io.Serializable
import yb.c_2

/**
 * `do` is a Kotlin keyword, so the property is named `_do` instead.
 */
data class ActionsModel(
        val match: List<MatchModel>,
        @c_2("do") val _do: List<DoModel>
) : Serializable
