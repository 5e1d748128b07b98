/*
 * Describes one promotion by id, with a required discount and optional terms and coupon code.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class PromotionDefinitionModel(val promo_id: String,
                                    val terms: TermsModel?,
                                    val discount: DiscountModel,
                                    val coupon_code: CouponCodeModel?) : Serializable {

}
