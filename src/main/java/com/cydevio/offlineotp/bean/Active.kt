/*
 * Immutable data class bundling five string values, with generated equals, hashCode and copy.
 */
package com.cydevio.offlineotp.bean

data class Active (
        val client: String,
        val userid: String,
        val version: String,
        val username: String,
        val timespan: String
)
