/*
 * Pairs a list of MatchModel entries with a list of DoModel entries.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class ActionsModel(
        val match: List<MatchModel>,
        @SerializedName("do") val _do: List<DoModel>
) : Serializable
