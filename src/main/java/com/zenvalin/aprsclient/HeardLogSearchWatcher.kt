/*
 * Keeps the shared search query in step with an edit field: after each text change it stores the
 * text and refreshes the adapter, which reads the query in getFiltered.
 */
package com.zenvalin.aprsclient

import android.text.Editable
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

class HeardLogSearchWatcher(
    private val searchQuery: Ref.ObjectRef<String>,
    private val adapter: HeardLogAdapter
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        searchQuery.element = s.toString()
        adapter.refresh()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
