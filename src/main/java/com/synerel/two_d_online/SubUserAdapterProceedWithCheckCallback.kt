/*
 * Hands a filtered item list to the adapter's brake check, together with the brake settings and
 * shared amount maps. It also passes a new SubUserAdapterBrakeCheckResultCallback that carries the
 * outcome on to confirmation for the same sub user and dialog.
 */
package com.synerel.two_d_online

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.synerel.two_d_online.utils.ParsedItem

import kotlin.jvm.internal.Ref

// Runs the brake limit check on the filtered items before confirmation.
internal class SubUserAdapterProceedWithCheckCallback(
    val adapter: SubUserAdapter,
    val context: Context,
    val globalBrake: Ref.IntRef,
    val agentBrake: Ref.IntRef,
    val isOnMode: Ref.BooleanRef,
    val totalAmounts: MutableMap<String, Int>,
    val userAmounts: MutableMap<String, Int>,
    val adminBrakeLimits: MutableMap<String, Int>,
    val subUser: SubUser,
    val dialog: AlertDialog
) : (List<ParsedItem>) -> Unit {

    override fun invoke(filteredItems: List<ParsedItem>) {
        // The Ref elements are read here, at invoke time, so the check uses the values last
        // written into them, not those present when this callback was built.
        this.adapter.checkBrakeLimitsAndProceed(this.context, filteredItems, this.globalBrake.element, this.agentBrake.element, this.isOnMode.element, this.totalAmounts, this.userAmounts, this.adminBrakeLimits, SubUserAdapterBrakeCheckResultCallback(this.context, this.adapter, this.subUser, this.dialog))
    }
}
