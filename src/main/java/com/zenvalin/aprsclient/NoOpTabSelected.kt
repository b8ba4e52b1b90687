/*
 * Tab-selection callback of type (Int) -> Unit that ignores the index.
 */
package com.zenvalin.aprsclient

object NoOpTabSelected : (Int) -> Unit {
    override fun invoke(i: Int) {}
}
