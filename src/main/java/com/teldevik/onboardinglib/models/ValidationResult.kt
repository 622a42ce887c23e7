/*
 * Immutable value combining a stage, a nested ValidationResultData, a response code, a message, a
 * boolean status and two integer flags.
 */
package com.teldevik.onboardinglib.models

data class ValidationResult(
    val stage: String,
    val data: ValidationResultData,
    val response: Int,
    val message: String,
    val status: Boolean,
    val is_birth: Int,
    val is_pin: Int
)
