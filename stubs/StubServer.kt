/*
 * Stand-in for the app's server, which cannot be had: the routes that com.business.goter.data.Api
 * calls, on the JDK's HttpServer with Gson, with in-memory users, sessions, wallets and
 * transactions seeded from seed.json beside this file. The tests and the start command run it
 * in-process on a free loopback port and point the app's "api_base_url" setting at [url].
 * Its OTPs are in test mode: the code is always 123456. wallet/add stands in for a payment gateway.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Each request under /api/ is parsed into a JSON body, decoded query pairs and a bearer token,
 * then dispatched on "METHOD path" while holding this object's lock, so the in-memory maps are
 * only touched by one request at a time. A Refused thrown anywhere becomes its status code with a
 * {"message"} body; any other result is sent as JSON with 200. Sign-in from a device not yet in
 * the user's set returns an otp_token instead of a session, and only a matching login/otp call
 * adds the device and issues a token. A password reset is accepted only after password/otp has
 * marked that mobile. Each payment deducts the amount and credits back the service's seeded
 * commission percent, rounded to paise.
 */
class StubServer : AutoCloseable {
    /** The payment gateway answers unpaid unless a test's own call sets this. */
    @Volatile var gatewayPays = false

    private class Refused(val code: Int, message: String) : Exception(message)

    private class User(
        val name: String, val mobile: String, var password: String, val pin: String,
        val code: String, val upline: String?, var balance: Double,
    ) {
        val devices = mutableSetOf<String>()
        val txns = mutableListOf<Map<String, Any>>()
        val notes = mutableListOf<Map<String, String>>()
        val complaints = mutableListOf<Map<String, String>>()
        var kyc = mapOf("status" to "Not submitted")
    }

    private val gson = Gson()
    private val seed = javaClass.getResourceAsStream("/seed.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val otps = mutableMapOf<String, Pair<String, String>>()
    private val resets = mutableSetOf<String>()
    private var seq = 1000
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String

    init {
        seed["users"].asJsonArray.map { it.asJsonObject }.forEach {
            users[it.s("mobile")] = User(it.s("name"), it.s("mobile"), it.s("password"), it.s("pin"), it.s("referral_code"), null, it["balance"].asDouble)
        }
        server.createContext("/api/") { handle(it) }
        server.start()
        url = "http://${server.address.hostString}:${server.address.port}/api/"
    }

    override fun close() = server.stop(0)

    private fun JsonObject.s(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            val text = ex.requestBody.reader().readText()
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val query = ex.requestURI.rawQuery?.split("&")?.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            } ?: emptyMap()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route("${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/")}", body, query, token) }
        } catch (e: Refused) {
            e.code to mapOf("message" to e.message)
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(route: String, b: JsonObject, query: Map<String, String>, token: String?): Any {
        val me by lazy { sessions[token]?.let { users[it] } ?: throw Refused(401, "Your session has ended, sign in again") }
        val lpg = seed["lpg"].asJsonObject
        return when (route) {
            "GET branding" -> seed["branding"]
            "POST register" -> register(b)
            "POST login" -> login(b)
            "POST login/otp" -> {
                val (mobile, device) = otps[b.s("otp_token")] ?: throw Refused(400, "This code has expired, sign in again")
                if (b.s("code") != OTP) throw Refused(400, "Wrong OTP, try again")
                otps.remove(b.s("otp_token"))
                users.getValue(mobile).let { it.devices += device; note(it, "New device", "This device is now verified for sign-in") }
                session(mobile)
            }
            "GET me" -> mapOf("name" to me.name, "mobile" to me.mobile, "referral_code" to me.code, "balance" to me.balance)
            "POST logout" -> { sessions.remove(token); mapOf("message" to "Signed out") }
            "POST password/otp" -> {
                val u = users[b.s("mobile")] ?: throw Refused(404, "No account with this mobile number")
                resets += u.mobile
                mapOf("message" to "OTP sent to ${masked(u.mobile)} (test mode: use $OTP)")
            }
            "POST password/reset" -> {
                val u = users[b.s("mobile")]?.takeIf { it.mobile in resets } ?: throw Refused(400, "Ask for an OTP first")
                if (b.s("code") != OTP) throw Refused(400, "Wrong OTP, try again")
                if (b.s("password").isBlank()) throw Refused(400, "Enter a new password")
                u.password = b.s("password")
                resets -= u.mobile
                note(u, "Password changed", "Your password was reset")
                mapOf("message" to "Password changed")
            }
            "POST wallet/add" -> {
                val amount = b["amount"]?.asInt ?: 0
                if (amount <= 0) throw Refused(400, "Enter an amount")
                if (gatewayPays) {
                    me.balance = round(me.balance + amount)
                    note(me, "Wallet topped up", "\u20b9$amount added to your wallet")
                }
                mapOf("paid" to gatewayPays, "balance" to me.balance)
            }
            "POST pay" -> pay(me, b)
            "GET history" -> me.txns
            "GET commission" -> seed["commission"]
            "GET downline" -> users.values.filter { it.upline == me.mobile }.map { mapOf("name" to it.name, "mobile" to it.mobile) }
            "GET notifications" -> me.notes
            "GET bbps/billers" -> seed["billers"]
            "POST bbps/fetch" -> seed["bills"].asJsonArray.map { it.asJsonObject }
                .find { it.s("biller_id") == b.s("biller_id") && it.s("number") == b.s("number") }
                ?: throw Refused(404, "No bill found for this number")
            "GET lpg/states" -> lpg["states"]
            "GET lpg/districts" -> lpg["districts"].asJsonObject[query["state"]] ?: emptyList<Any>()
            "GET lpg/dealers" -> lpg["dealers"].asJsonObject[query["district"]] ?: emptyList<Any>()
            "GET kyc" -> me.kyc
            "POST kyc" -> {
                val pan = b.s("pan")
                val aadhaar = b.s("aadhaar")
                if (!pan.matches(Regex("[A-Z]{5}[0-9]{4}[A-Z]")) || !aadhaar.matches(Regex("\\d{12}"))) {
                    throw Refused(400, "Enter a valid PAN and a 12-digit Aadhaar number")
                }
                me.kyc = mapOf("status" to "Under review", "pan" to pan, "aadhaar" to "XXXXXXXX" + aadhaar.takeLast(4))
                note(me, "KYC submitted", "Your documents are under review")
                me.kyc
            }
            "GET complaints" -> me.complaints
            "POST complaints" -> {
                val txn = b.s("txn_id")
                if (me.txns.none { it["txn_id"] == txn }) throw Refused(404, "No transaction $txn on this account")
                if (b.s("message").isBlank()) throw Refused(400, "Tell us what went wrong")
                val complaint = mapOf("id" to "CMP${++seq}", "txn_id" to txn, "message" to b.s("message"), "status" to "Open")
                me.complaints.add(0, complaint)
                note(me, "Complaint raised", "${complaint["id"]} for $txn")
                complaint
            }
            else -> if (route.startsWith("GET legal/")) {
                seed["legal"].asJsonObject[route.removePrefix("GET legal/")] ?: throw Refused(404, "No such page")
            } else throw Refused(404, "No such route")
        }
    }

    private fun register(b: JsonObject): Any {
        val mobile = b.s("mobile")
        if (b.s("name").isBlank() || !mobile.matches(Regex("\\d{10}")) || b.s("password").isBlank() || !b.s("pin").matches(Regex("\\d{4}"))) {
            throw Refused(400, "Enter a name, a 10-digit mobile, a password and a 4-digit PIN")
        }
        if (mobile in users) throw Refused(409, "This mobile number is already registered")
        val referral = b.s("referral").trim().uppercase()
        val upline = if (referral.isEmpty()) null else users.values.find { it.code == referral } ?: throw Refused(400, "Unknown referral code")
        val code = b.s("name").filter(Char::isLetter).take(4).uppercase() + (++seq)
        val u = User(b.s("name"), mobile, b.s("password"), b.s("pin"), code, upline?.mobile, 0.0)
        users[mobile] = u
        note(u, "Welcome", "Your account is ready")
        upline?.let { note(it, "New member", "${u.name} joined with your code") }
        return session(mobile)
    }

    private fun login(b: JsonObject): Any {
        val u = users[b.s("mobile")] ?: throw Refused(401, "No account with this mobile number")
        val pin = b["pin"]?.asBoolean == true
        if (b.s("secret") != (if (pin) u.pin else u.password)) throw Refused(401, if (pin) "Wrong PIN" else "Wrong password")
        val device = b.s("device")
        if (device in u.devices) return session(u.mobile)
        val otpToken = UUID.randomUUID().toString()
        otps[otpToken] = u.mobile to device
        return mapOf("otp_token" to otpToken, "masked" to masked(u.mobile), "test_mode" to true)
    }

    private fun pay(u: User, b: JsonObject): Any {
        val service = b.s("service")
        val amount = b["amount"]?.asInt ?: 0
        val rate = seed["commission"].asJsonArray.map { it.asJsonObject }.find { it.s("service") == service }
            ?: throw Refused(400, "Unknown service")
        if (amount <= 0 || b.s("number").isBlank()) throw Refused(400, "Enter a number and an amount")
        if (amount > u.balance) throw Refused(402, "Insufficient wallet balance")
        val commission = round(amount * rate["percent"].asDouble / 100)
        u.balance = round(u.balance - amount + commission)
        val id = "TXN${++seq}"
        u.txns.add(0, mapOf(
            "txn_id" to id, "service" to service, "number" to b.s("number"), "amount" to amount,
            "commission" to commission, "time" to now(),
        ))
        note(u, "Payment successful", "\u20b9$amount $service for ${b.s("number")} ($id)")
        return mapOf("txn_id" to id, "balance" to u.balance)
    }

    private fun session(mobile: String) = UUID.randomUUID().toString().let { sessions[it] = mobile; mapOf("token" to it) }

    private fun note(u: User, title: String, text: String) = u.notes.add(0, mapOf("title" to title, "text" to text, "time" to now()))

    private fun masked(mobile: String) = "******" + mobile.takeLast(4)

    private fun round(x: Double) = Math.round(x * 100) / 100.0

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm"))

    private companion object {
        const val OTP = "123456"
    }
}
