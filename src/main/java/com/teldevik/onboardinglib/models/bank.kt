/*
 * Single-field immutable wrapper holding one non-null string, Bank1.
 */
package com.teldevik.onboardinglib.models

data class bank(
        val Bank1: String
)
