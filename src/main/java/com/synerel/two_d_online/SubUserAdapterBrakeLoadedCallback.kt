/*
 * Copies the result of a brake load into refs and maps that it holds by reference, so any holder
 * of the same objects sees the new values. SubUserAdapterProceedWithCheckCallback, for example,
 * reads such refs only when it is invoked.
 */
package com.synerel.two_d_online

import android.util.Log

import kotlin.jvm.internal.Ref

// Copies the loaded brake settings and amounts into the preview's shared state.
internal class SubUserAdapterBrakeLoadedCallback(
    val globalBrake: Ref.IntRef,
    val agentBrake: Ref.IntRef,
    val isOnMode: Ref.BooleanRef,
    val isFullRMode: Ref.BooleanRef,
    val totalAmounts: MutableMap<String, Int>,
    val userAmounts: MutableMap<String, Int>,
    val adminBrakeLimits: MutableMap<String, Int>,
    val isFetchingBrake: Ref.BooleanRef
) : (Int, Int, Boolean, Boolean, Map<String, Int>, Map<String, Int>, Map<String, Int>) -> Unit {

    override fun invoke(gBrake: Int, aBrake: Int, onMode: Boolean, fullR: Boolean, totals: Map<String, Int>, userAmts: Map<String, Int>, adminBrakes: Map<String, Int>) {
        this.globalBrake.element = gBrake
        this.agentBrake.element = aBrake
        this.isOnMode.element = onMode
        this.isFullRMode.element = fullR
        // Clearing before putAll replaces the contents instead of merging them, so a key missing
        // from the new totals does not survive from an earlier load.
        this.totalAmounts.clear()
        this.totalAmounts.putAll(totals)
        this.userAmounts.clear()
        this.userAmounts.putAll(userAmts)
        this.adminBrakeLimits.clear()
        this.adminBrakeLimits.putAll(adminBrakes)
        // The fetching flag is cleared last, after every value and map above has been written.
        this.isFetchingBrake.element = false
        Log.d("SubUserAdapter", "Brake: global=" + this.globalBrake.element + ", agent=" + this.agentBrake.element + ", onMode=" + this.isOnMode.element + ", fullR=" + this.isFullRMode.element + ", adminBrakeLimits=" + this.adminBrakeLimits.size)
    }
}
