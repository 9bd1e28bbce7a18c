/*
 * These are compile-time constants, so Kotlin copies each value into the code that uses it;
 * changing one means recompiling the code that reads it.
 */
package com.welratec.btrackmanager.extra

/** Values the app sends with its calls, and the names of the extras screens hand on. */
object AppConstants {
    const val DEVICE_TYPE = "Android"
    const val APPLICATION_VERSION = "1.4"
    const val LANGUAGE_CODE = "en"
    const val B2B = false
    const val DEFAULT_DATE_FORMAT = "dd/MM/yyyy"
    const val SEND_SMS = "sendSms"
    const val SEND_EMAIL = "sendEmail"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val LOCATION = "location"
}
