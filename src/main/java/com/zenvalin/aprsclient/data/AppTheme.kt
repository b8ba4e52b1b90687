/*
 * Two colour themes the app can switch between, dark or light.
 */
package com.zenvalin.aprsclient.data

enum class AppTheme { DARK, LIGHT }
