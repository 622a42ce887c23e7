package com.teldevik.onboardinglib.models

/**
 * The answer of the pin code lookup; success is code 200 with status true, and result is present
 * only then.
 */
data class PinCodeResult(
    val code: Int,
    val status: Boolean,
    val message: String,
    val result: PinCodeResultData
)
