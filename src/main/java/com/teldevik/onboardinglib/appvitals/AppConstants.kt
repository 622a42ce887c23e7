package com.teldevik.onboardinglib.appvitals

/**
 * The token sent with every request, and the base URLs of the onboarding server and the upload
 * server. The defaults point at this machine, where the stand-in server of stubs/ listens; a host
 * app sets its own servers here before it starts HostActivity.
 */
object AppConstants {
    var token = "YOUR_API_TOKEN"
    var baseUrl = "http://127.0.0.1:8765/"
    var uploadBaseUrl = "http://127.0.0.1:8765/"
}
