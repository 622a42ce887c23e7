/*
 * Singleton function object that supplies a DataInterface by delegating each call to
 * DataInterface.create().
 */
package com.teldevik.onboardinglib.activities

import com.teldevik.onboardinglib.interfaces.DataInterface

internal object AadhaarEKYCActivityDataInterfaceInit : () -> DataInterface {
    override fun invoke() = DataInterface.create()
}
