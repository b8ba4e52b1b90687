/*
 * Sorts files newest first: b's time is compared against a's, so a later modification time comes
 * earlier.
 */
package com.zenvalin.aprsclient.service

import java.io.File

internal class FileLastModifiedComparator : java.util.Comparator<File> {

    override fun compare(
        a: File,
        b: File
    ): Int {
        return compareValues(
            b.lastModified(),
            a.lastModified()
        )
    }
}
