/*
 * Serializable pairing of a generated form and a quote summary, either of which may be null.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class CombinedResultModel(
    val form: GenerationResultModel?,
    val summary: QuoteSummaryModel?,
): Serializable
