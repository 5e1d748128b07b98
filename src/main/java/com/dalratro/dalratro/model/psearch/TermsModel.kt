/*
 * Holds a single nullable exclusivity flag, so it can be true, false or null.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class TermsModel(val dalratro_exclusive_promotion: Boolean?) : Serializable {
}
