/*
 * Pairs an overall review score with its review count.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class ReviewsModel(val overall: Double,
                        val review_count: Int) : Serializable
