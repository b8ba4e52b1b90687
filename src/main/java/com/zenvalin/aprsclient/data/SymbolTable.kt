/*
 * Two-value choice between the primary and alternate symbol table.
 */
package com.zenvalin.aprsclient.data

enum class SymbolTable { PRIMARY, ALTERNATE }
