/*
 * Holds a user's point counts, available and pending, as plain Ints.
 */
package com.dalratro.dalratro.model.userinfo

import java.io.Serializable

data class UserInfoPointsModel constructor(
    val available: Int,
    val pending: Int
) : Serializable
