/*
 * Flat immutable record of non-null string fields plus one nested bank value; the generated
 * equals, hashCode and copy cover every constructor property.
 */
package com.teldevik.onboardinglib.models

data class ValidationResultData(
    val pincode: String,
    val refno: String,
    val address: String,
    val is_icici_kyc: String,
    val city: String,
    val shopaddress: String,
    val mobile: String,
    val alternate_mobile: String,
    val firmname: String,
    val pannumber: String,
    val fathername: String,
    val merchantcode: String,
    val dob: String,
    val name: String,
    val state: String,
    val partnerid: String,
    val email: String,
    val status: String,
    val key: String,
    val encode: String,
    val txnid: String,
    val bank: bank
)
