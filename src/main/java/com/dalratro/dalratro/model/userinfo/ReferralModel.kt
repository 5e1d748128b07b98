/*
 * Holds a referral code together with its url, both as strings.
 */
package com.dalratro.dalratro.model.userinfo

import java.io.Serializable

data class ReferralModel constructor(
    val code: String,
    val url: String): Serializable
