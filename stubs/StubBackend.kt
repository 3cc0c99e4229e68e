/*
 * Backend stand-in (stubs/): the app's PHP backend cannot be had here, so this small JDK-only HTTP server
 * answers every endpoint the app calls, keeping sub-users and vouchers in memory for the run. The admin's
 * settings (session, closed numbers, front digits, brakes, ON mode, full R) come from a properties file,
 * stubs/admin.properties by default. Point the app at it with -Dbackend.url=<its base URL>.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Properties

class StubBackend(private val settings: Properties, port: Int = 0) {

    private class SubUser(
        val id: Int, val displayId: Int, val parentUserId: Int, var username: String, var password: String,
        var commissionRate: Int, var compensation: Int, var numberBrake: Int, var isActive: Int
    )

    private class Voucher(
        val id: Int, val subUserId: Int, val parentUserId: Int, val date: String, val sessionId: Int, val sessionName: String,
        val items: MutableList<Pair<String, Int>>
    ) {
        val total get() = items.sumOf { it.second }
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val subUsers = mutableListOf<SubUser>()
    private val vouchers = mutableListOf<Voucher>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/backend/"

    init {
        server.createContext("/backend/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun setting(key: String) = settings.getProperty(key, "")
    private fun intSetting(key: String) = setting(key).toIntOrNull() ?: 0
    private fun listSetting(key: String) = setting(key).split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun form(text: String?) = (text ?: "").split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val p = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.bufferedReader().readText())
        val int = { key: String -> p[key]?.toIntOrNull() ?: 0 }
        val answer = when (exchange.requestURI.path.substringAfterLast('/')) {
            "add_sub_user.php" -> saveSubUser(p, null)
            "update_sub_user.php" -> saveSubUser(p, subUsers.firstOrNull { it.id == int("id") } ?: return reply(exchange, error("Sub-user not found")))
            "get_next_sub_user_id.php" -> success().put("next_id", nextDisplayId(int("parent_user_id")))
            "get_agent_brake.php" -> success().put("number_brake", agentBrake(int("agent_id")))
            "get_sub_users.php" -> subUserList(int("parent_user_id"), p["date"] ?: "")
            "get_closed_numbers.php" -> success().put("data", JSONArray(listSetting("closed_numbers").map { JSONObject().put("number", it).put("is_closed", true) }))
            "get_front_numbers.php" -> success().put("data", JSONArray(listSetting("front_numbers").map { JSONObject().put("number", it) }))
            "get_brake_limits.php" -> brakeLimits(p["date"] ?: "", int("session_id"), int("agent_id"), int("sub_user_id"))
            "add_voucher.php" -> addVoucher(p)
            "add_voucher_items.php" -> addVoucherItems(int("voucher_id"), p["items"])
            "get_vouchers.php" -> success().put("data", JSONArray(vouchersOf(int("sub_user_id"), p["date"] ?: "").map { voucherJson(it) }))
            "get_combined_numbers.php" -> combinedNumbers(int("sub_user_id"), p["date"] ?: "")
            "get_range_summary.php" -> rangeSummary(int("sub_user_id"), LocalDate.parse(p["base_date"]))
            else -> null
        }
        reply(exchange, answer)
    }

    private fun reply(exchange: HttpExchange, answer: JSONObject?) {
        val body = (answer ?: error("Not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun success() = JSONObject().put("status", "success")
    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private fun nextDisplayId(parentUserId: Int) = (subUsers.filter { it.parentUserId == parentUserId }.maxOfOrNull { it.displayId } ?: 0) + 1

    private fun agentBrake(agentId: Int) = settings.getProperty("agent_brake.$agentId")?.toIntOrNull() ?: intSetting("agent_brake")

    private fun saveSubUser(p: Map<String, String>, existing: SubUser?): JSONObject {
        val username = p["username"]?.trim() ?: ""
        if (username.isEmpty()) return error("Username is required")
        if (subUsers.any { it.username == username && it !== existing }) return error("Username already exists")
        val password = p["password"] ?: ""
        val user = existing ?: run {
            if (password.isEmpty()) return error("Password is required")
            val parent = p["parent_user_id"]?.toIntOrNull() ?: 0
            SubUser((subUsers.maxOfOrNull { it.id } ?: 0) + 1, nextDisplayId(parent), parent, username, password, 0, 85, 0, 1).also { subUsers.add(it) }
        }
        user.username = username
        if (password.isNotEmpty()) user.password = password
        user.commissionRate = p["commission_rate"]?.toIntOrNull() ?: 0
        user.compensation = p["compensation"]?.toIntOrNull() ?: 85
        user.numberBrake = p["number_brake"]?.toIntOrNull() ?: 0
        user.isActive = p["is_active"]?.toIntOrNull() ?: 1
        return success().put("id", user.id)
    }

    private fun subUserList(parentUserId: Int, date: String): JSONObject {
        val data = subUsers.filter { it.parentUserId == parentUserId }.map { u ->
            val total = vouchers.filter { it.subUserId == u.id && it.date == date }.sumOf { it.total }.toDouble()
            val commission = total * u.commissionRate / 100
            JSONObject().put("id", u.id).put("display_id", u.displayId).put("username", u.username).put("password", u.password)
                .put("commission_rate", u.commissionRate).put("compensation", u.compensation).put("number_brake", u.numberBrake)
                .put("is_active", u.isActive).put("parent_user_id", u.parentUserId)
                .put("total_sales", total).put("commission_amount", commission).put("net_amount", total - commission)
        }
        val session = JSONObject().put("id", intSetting("session_id")).put("name", setting("session_name"))
            .put("is_active", setting("session_open") != "false")
        return success().put("data", JSONArray(data)).put("session", session)
    }

    private fun amounts(vouchers: List<Voucher>) = JSONObject().apply {
        vouchers.flatMap { it.items }.groupBy({ it.first }, { it.second }).forEach { (n, a) -> put(n, a.sum()) }
    }

    private fun brakeLimits(date: String, sessionId: Int, agentId: Int, subUserId: Int): JSONObject {
        val session = vouchers.filter { it.date == date && it.sessionId == sessionId }
        val limits = JSONObject()
        settings.stringPropertyNames().filter { it.startsWith("brake_limit.") }
            .forEach { limits.put(it.removePrefix("brake_limit."), JSONObject().put("brake_limit", intSetting(it))) }
        val answer = success().put("global_brake", intSetting("global_brake")).put("agent_brake", agentBrake(agentId))
            .put("is_on_mode", setting("is_on_mode") != "false").put("is_full_r", setting("is_full_r") != "false")
            .put("brake_limits", limits).put("total_amounts", amounts(session)).put("user_amounts", amounts(session.filter { it.subUserId == subUserId }))
        subUsers.firstOrNull { it.id == subUserId && it.numberBrake > 0 }?.let { answer.put("sub_user_brake", it.numberBrake) }
        return answer
    }

    private fun items(json: String?): MutableList<Pair<String, Int>> {
        val array = JSONArray(json ?: "[]")
        return (0 until array.length()).map { array.getJSONObject(it).run { getString("number") to getInt("amount") } }.toMutableList()
    }

    private fun addVoucher(p: Map<String, String>): JSONObject {
        val items = items(p["items"])
        if (items.isEmpty()) return error("No items")
        val voucher = Voucher(
            vouchers.size + 1, p["sub_user_id"]?.toIntOrNull() ?: 0, p["parent_user_id"]?.toIntOrNull() ?: 0, LocalDate.now().toString(),
            p["session_id"]?.toIntOrNull() ?: 0, p["session_name"] ?: "", items
        )
        vouchers.add(voucher)
        return success().put("voucher_no", voucher.id).put("voucher_id", voucher.id)
    }

    private fun addVoucherItems(voucherId: Int, json: String?): JSONObject {
        val voucher = vouchers.firstOrNull { it.id == voucherId } ?: return error("Voucher not found")
        val items = items(json)
        if (items.isEmpty()) return error("No items")
        voucher.items.addAll(items)
        return success().put("total_amount", voucher.total)
    }

    private fun vouchersOf(subUserId: Int, date: String) = vouchers.filter { it.subUserId == subUserId && it.date == date }

    private fun voucherJson(v: Voucher) = JSONObject().put("voucher_id", v.id).put("voucher_no", v.id).put("total_amount", v.total)
        .put("parent_user_id", v.parentUserId).put("session_id", v.sessionId).put("session_name", v.sessionName)
        .put("items", JSONArray(v.items.map { JSONObject().put("number", it.first).put("amount", it.second) }))

    private fun combinedNumbers(subUserId: Int, date: String): JSONObject {
        val sums = vouchersOf(subUserId, date).flatMap { it.items }.groupBy({ it.first }, { it.second }).toSortedMap()
        return success().put("data", JSONArray(sums.map { (n, a) -> JSONObject().put("number", n).put("amount", a.sum()) }))
            .put("total", sums.values.sumOf { it.sum() })
    }

    private fun rangeSummary(subUserId: Int, baseDate: LocalDate): JSONObject {
        val days = (6 downTo 0).map { baseDate.minusDays(it.toLong()).toString() }
        val totals = days.map { day -> day to vouchersOf(subUserId, day).sumOf { it.total } }
        return success().put("data", JSONArray(totals.map { (day, total) -> JSONObject().put("date", day).put("total", total) }))
            .put("total", totals.sumOf { it.second })
    }

    companion object {
        // Arguments: the port (8080) and the settings file (stubs/admin.properties).
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = Properties().apply { File(args.getOrElse(1) { "stubs/admin.properties" }).reader().use { load(it) } }
            val backend = StubBackend(settings, args.getOrElse(0) { "8080" }.toInt())
            println("Backend stand-in at ${backend.baseUrl}")
        }
    }
}
