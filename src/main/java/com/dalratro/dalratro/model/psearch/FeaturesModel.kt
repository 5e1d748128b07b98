/*
 * Records eighteen yes/no amenity flags in one immutable value that can be passed through Java
 * serialization.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

/**
 * Every flag is a non-null Boolean, so each must be supplied, and data-class equality compares all
 * eighteen together.
 */
data class FeaturesModel(
        val air_conditioning : Boolean,
        val attendant : Boolean,
        val bathroom : Boolean,
        val beverage : Boolean,
        val extra_legroom : Boolean,
        val free_water : Boolean,
        val games : Boolean,
        val green_cert : Boolean,
        val loyalty_reward : Boolean,
        val luxury : Boolean,
        val meal : Boolean,
        val movie : Boolean,
        val newspaper_magazine : Boolean,
        val power_outlet : Boolean,
        val satellite_tv : Boolean,
        val snacks : Boolean,
        val usb_power : Boolean,
        val wifi : Boolean
) : Serializable
