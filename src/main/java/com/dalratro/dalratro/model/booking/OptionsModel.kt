/*
 * Serializable data holder pairing an id string with a name string.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class OptionsModel(val id: String, val name: String) : Serializable
