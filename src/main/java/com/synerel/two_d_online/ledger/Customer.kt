/*
 * Defines a ledger customer with a string id, a name and a Float rate10.
 */
package com.synerel.two_d_online.ledger

data class Customer(val id: String, val name: String, val rate10: Float)
