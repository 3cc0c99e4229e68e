/*
 * Loads admin settings from a properties file, starts the backend with every key and value, and
 * seeds one sub-user, aung, with a voucher of 1500. It then builds the sub-user list screen, lays
 * it out and prints six text columns for each row, joined by " | ". It asserts nothing; the output
 * is there to be read.
 */
package com.synerel.two_d_online

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

// The README's start: the backend stand-in with stubs/admin.properties, one sub-user with a voucher, and the
// launcher screen under Robolectric, printed row by row. Run with: mvn test -Dtest=ShowLauncher
@RunWith(RobolectricTestRunner::class)
class ShowLauncher {
    @Test
    fun show() {
        val settings = Properties().apply { File("stubs/admin.properties").reader().use { load(it) } }
        // Each property becomes a pair. startBackend adds these after its defaults, so a file
        // value overrides the default session settings.
        val backend = startBackend(*settings.stringPropertyNames().map { it to settings.getProperty(it) }.toTypedArray())
        addVoucher(backend, addSubUser(backend, "aung"), """[{"number":"12","amount":1000},{"number":"34","amount":500}]""")
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvSubUsers)
        waitFor { list.adapter?.itemCount == 1 }
        // Without layout, the list has no child rows to print.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        println("Sub-users (ID, name, commission %, total, commission, net):")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.tvId, R.id.tvName, R.id.tvCommissionRate, R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet)
                .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
        backend.stop()
    }
}
