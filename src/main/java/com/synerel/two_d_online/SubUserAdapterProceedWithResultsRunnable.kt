package com.synerel.two_d_online

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.synerel.two_d_online.utils.ParsedItem

import kotlin.jvm.internal.Ref

/**
 * Packages the state needed for one preview step as a Runnable, so that it can be posted and run
 * later. run passes every captured value straight to the static SubUserAdapter.proceedWithResults,
 * and this class adds no logic of its own.
 */
class SubUserAdapterProceedWithResultsRunnable(
    @JvmField val retryCount: Int,
    @JvmField val isFetchingClosedNumbers: Ref.BooleanRef,
    @JvmField val isFetchingBrakeLimits: Ref.BooleanRef,
    @JvmField val loadingToast: Toast,
    @JvmField val context: Context,
    @JvmField val globalBrakeLimit: Ref.IntRef,
    @JvmField val agentBrakeLimit: Ref.IntRef,
    @JvmField val adapter: SubUserAdapter,
    @JvmField val mergedRawItems: ArrayList<ParsedItem>,
    @JvmField val closedNumbers: List<String>,
    @JvmField val frontNumbers: List<String>,
    @JvmField val isOnMode: Ref.BooleanRef,
    @JvmField val totalSoldMap: MutableMap<String, Int>,
    @JvmField val userSoldMap: MutableMap<String, Int>,
    @JvmField val adminBrakeLimits: MutableMap<String, Int>,
    @JvmField val currentSubUser: SubUser,
    @JvmField val dialog: AlertDialog
) : Runnable {

    /**
     * Performs no work of its own; all logic, including how retryCount and the limits are used, lives
     * in SubUserAdapter.proceedWithResults.
     */
    override fun run() {
        // Every field is passed unchanged and in declaration order. The Ref holders go through as
        // objects, so proceedWithResults sees the flags and limits as they stand when the runnable
        // runs, not when it was built. Passing the maps and mergedRawItems as references means
        // that any change made to them afterwards is visible there too.
        SubUserAdapter.proceedWithResults(retryCount, isFetchingClosedNumbers, isFetchingBrakeLimits, loadingToast, context, globalBrakeLimit, agentBrakeLimit, adapter, mergedRawItems, closedNumbers, frontNumbers, isOnMode, totalSoldMap, userSoldMap, adminBrakeLimits, currentSubUser, dialog)
    }
}
