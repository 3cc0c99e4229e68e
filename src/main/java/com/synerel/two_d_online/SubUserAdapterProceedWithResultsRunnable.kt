package com.synerel.two_d_online

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.synerel.two_d_online.utils.ParsedItem

import kotlin.jvm.internal.Ref

/**
 * Holds every argument for SubUserAdapter.proceedWithResults so the call can run later, for
 * example when posted to a handler. The Ref holders and mutable maps are shared by reference, so
 * run() sees their values at run time.
 */
class SubUserAdapterProceedWithResultsRunnable(
    @JvmField val count: Int,
    @JvmField val firstFlag: Ref.BooleanRef,
    @JvmField val secondFlag: Ref.BooleanRef,
    @JvmField val toast: Toast,
    @JvmField val context: Context,
    @JvmField val firstLimit: Ref.IntRef,
    @JvmField val secondLimit: Ref.IntRef,
    @JvmField val adapter: SubUserAdapter,
    @JvmField val items: ArrayList<ParsedItem>,
    @JvmField val firstList: List<String>,
    @JvmField val secondList: List<String>,
    @JvmField val thirdFlag: Ref.BooleanRef,
    @JvmField val firstMap: MutableMap<String, Int>,
    @JvmField val secondMap: MutableMap<String, Int>,
    @JvmField val thirdMap: MutableMap<String, Int>,
    @JvmField val subUser: SubUser,
    @JvmField val dialog: AlertDialog
) : Runnable {

    /**
     * Performs no work of its own; all logic, including how count and the limits are used, lives
     * in SubUserAdapter.proceedWithResults.
     */
    override fun run() {
        SubUserAdapter.proceedWithResults(count, firstFlag, secondFlag, toast, context, firstLimit, secondLimit, adapter, items, firstList, secondList, thirdFlag, firstMap, secondMap, thirdMap, subUser, dialog)
    }
}
