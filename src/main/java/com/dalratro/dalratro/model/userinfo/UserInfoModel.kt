/*
 * Pairs a user's referral details with their available and pending points.
 */
package com.dalratro.dalratro.model.userinfo

import java.io.Serializable

data class UserInfoModel constructor(
    val referral: ReferralModel,
    val points: UserInfoPointsModel
) : Serializable
