/*
 * Kinds of bulletin; parse in BulletinStore yields all but GROUP.
 */
package com.zenvalin.aprsclient.data

enum class BulletinType { BULLETIN, ANNOUNCEMENT, NWS, GROUP }
