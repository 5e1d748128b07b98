/*
 * Groups autofill entries by form field, with one list per field covering address lines, city,
 * state, zip, country, names, email and telephone.
 */
package com.dalratro.dalratro.model.live

import java.io.Serializable

/**
 * Every list may be null, so readers must check each one before iterating it.
 */
data class AutofillModel(val addr1: List<AutofillEntryModel>?,
                          val addr2: List<AutofillEntryModel>?,
                          val city: List<AutofillEntryModel>?,
                          val country: List<AutofillEntryModel>?,
                          val email: List<AutofillEntryModel>?,
                          val firstName: List<AutofillEntryModel>?,
                          val lastName: List<AutofillEntryModel>?,
                          val state: List<AutofillEntryModel>?,
                          val telephone: List<AutofillEntryModel>?,
                          val zip: List<AutofillEntryModel>?) : Serializable
