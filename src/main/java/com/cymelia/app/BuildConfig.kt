/*
 * Build constants, as Android's build generates them. The store key is empty in this build, so
 * billing runs disabled.
 */
package com.cymelia.app

object BuildConfig {
  const val DEBUG = true
  const val RC_ANDROID_KEY = ""
}
