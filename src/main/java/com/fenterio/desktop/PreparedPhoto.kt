/*
 * Bundles raw bytes with a type string and integer w and h; as a plain class, equality compares
 * references.
 */
package com.fenterio.desktop

class PreparedPhoto(val bytes: ByteArray, val type: String, val w: Int, val h: Int)
