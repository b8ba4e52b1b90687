/*
 * A single shared no-argument callable; invoking it has no effect.
 */
package com.zenvalin.aprsclient

object MeasureButtonAction : () -> Unit {
    override fun invoke() { }
}
