/*
 * A closed set of port descriptions; a fixed number is the only kind shown.
 */
package com.jetbrains.rdserver.network

/** The port an endpoint listens on. */
sealed interface PortSpec

data class PortNumber(val number: Int) : PortSpec
