package com.synerel.two_d_online

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Forwards each click to SubUserAdapter.onClipboardButtonClick along with the values captured at
 * construction. The Ref holder itself is passed, not its element, so the handler works on the
 * shared holder rather than on a snapshot.
 */
class SubUserAdapterClipboardClickListener(
    @JvmField val clipboardManager: ClipboardManager,
    @JvmField val context: Context,
    @JvmField val etPreview: EditText,
    @JvmField val statusText: TextView,
    @JvmField val accumulatedValidItems: Ref.ObjectRef<*>
) : View.OnClickListener {

    override fun onClick(view: View) {
        SubUserAdapter.onClipboardButtonClick(clipboardManager, context, etPreview, statusText, accumulatedValidItems, view)
    }
}
