/*
 * Defines a ledger broker, known only by a string id.
 */
package com.synerel.two_d_online.ledger

data class Broker(val id: String)
