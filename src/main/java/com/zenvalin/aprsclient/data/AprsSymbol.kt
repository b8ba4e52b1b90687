/*
 * Pairs a symbol table with one code character; AprsPacket holds it as optional `symbol`.
 */
package com.zenvalin.aprsclient.data

data class AprsSymbol(
    val table: SymbolTable,
    val code: Char
)
