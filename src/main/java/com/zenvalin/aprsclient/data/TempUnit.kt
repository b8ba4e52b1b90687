/*
 * Two-value choice of temperature unit: Celsius or Fahrenheit.
 */
package com.zenvalin.aprsclient.data

enum class TempUnit { CELSIUS, FAHRENHEIT }
