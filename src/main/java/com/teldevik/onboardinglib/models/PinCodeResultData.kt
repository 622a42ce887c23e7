/*
 * Immutable data class holding non-null state, city and locality strings, compared by value.
 */
package com.teldevik.onboardinglib.models

public data class PinCodeResultData(
        val state: String,
        val city: String,
        val locality: String
)
