/*
 * Declares the server's JSON shapes, the Retrofit interface for every endpoint, and the single
 * client that all calls go through. Gson uses property names such as support_phone or txn_id as
 * the JSON keys, so renaming one changes what is read or sent. ApiClient builds the Retrofit
 * service lazily from baseUrl and attaches the current token to each request. call wraps every
 * endpoint so that callers get a Result whose failure is an ApiError carrying the HTTP code, or 0
 * when no response came.
 */
package com.business.goter.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

data class Branding(
    val app_name: String?, val tagline: String?, val logo: String?, val logo_white: String?,
    val support_phone: String?, val support_email: String?,
)
data class Legal(val title: String, val text: String)
data class AuthResponse(
    val token: String?, val otp_token: String?, val masked: String?, val message: String?,
    val test_mode: Boolean,
)
data class Message(val message: String?)
data class User(val name: String, val mobile: String, val referral_code: String, val balance: Double)
data class WalletAdd(val paid: Boolean, val balance: Double)

/** A payment for POST pay; [rows] only describe it on the pay screen and are not sent. */
data class Payment(
    val service: String, val number: String, val amount: Int,
    val extra: String = "", val biller_id: String = "",
    @Transient val rows: List<List<String>> = emptyList(),
)
data class PayResult(val txn_id: String, val balance: Double)
data class Txn(
    val txn_id: String, val service: String, val number: String, val amount: Int,
    val commission: Double, val time: String,
)
data class Rate(val service: String, val percent: Double)
data class Member(val name: String, val mobile: String)
data class Note(val title: String, val text: String, val time: String)
data class Biller(
    val id: String, val name: String, val opt_input: String?, val opt_input_type: String?,
    val opt_input2: String?, val opt_input2_type: String?, val fetch: Boolean,
)
data class BbpsCategory(val name: String, val billers: List<Biller>)
data class BbpsBillersResponse(val categories: List<BbpsCategory>)
data class BillFetch(val rows: List<List<String>>, val amount: Int, val exact: Boolean, val message: String?)
data class LpgItem(val name: String, val code: String)
data class Kyc(val status: String, val pan: String?, val aadhaar: String?)
data class Complaint(val id: String, val txn_id: String, val message: String, val status: String)

interface Api {
    @GET("branding") suspend fun branding(): Branding
    @GET("legal/{doc}") suspend fun legal(@Path("doc") doc: String): Legal
    @POST("register") suspend fun register(@Body body: Map<String, String>): AuthResponse
    // @JvmSuppressWildcards keeps the value type as plain Any, because Retrofit refuses parameter
    // types that contain wildcards, and this body mixes strings with the Boolean "pin".
    @POST("login") suspend fun login(@Body body: Map<String, @JvmSuppressWildcards Any>): AuthResponse
    @POST("login/otp") suspend fun loginOtp(@Body body: Map<String, String>): AuthResponse
    @GET("me") suspend fun me(): User
    // The token is passed by hand because AppViewModel.logout clears ApiClient.token right after
    // starting this call, so the interceptor may have none to add.
    @POST("logout") suspend fun logout(@Header("Authorization") auth: String): Message
    @POST("password/otp") suspend fun passwordOtp(@Body body: Map<String, String>): Message
    @POST("password/reset") suspend fun passwordReset(@Body body: Map<String, String>): Message
    @POST("wallet/add") suspend fun addMoney(@Body body: Map<String, Int>): WalletAdd
    @POST("pay") suspend fun pay(@Body body: Payment): PayResult
    @GET("history") suspend fun history(): List<Txn>
    @GET("commission") suspend fun commission(): List<Rate>
    @GET("downline") suspend fun downline(): List<Member>
    @GET("notifications") suspend fun notifications(): List<Note>
    @GET("bbps/billers") suspend fun billers(): BbpsBillersResponse
    @POST("bbps/fetch") suspend fun fetchBill(@Body body: Map<String, String>): BillFetch
    @GET("lpg/states") suspend fun lpgStates(): List<LpgItem>
    @GET("lpg/districts") suspend fun lpgDistricts(@Query("state") state: String): List<LpgItem>
    @GET("lpg/dealers") suspend fun lpgDealers(@Query("district") district: String): List<LpgItem>
    @GET("kyc") suspend fun kyc(): Kyc
    @POST("kyc") suspend fun submitKyc(@Body body: Map<String, String>): Kyc
    @GET("complaints") suspend fun complaints(): List<Complaint>
    @POST("complaints") suspend fun raiseComplaint(@Body body: Map<String, String>): Complaint
}

/** The one client: base URL from the app's setting, the session token as a Bearer header. */
object ApiClient {
    /**
     * Setting a different URL discards the built service, so the next api access rebuilds it;
     * setting the same URL keeps it. While the URL is empty, Retrofit rejects it at build time,
     * and call reports that as an ApiError with code 0.
     */
    var baseUrl = ""
        set(value) { if (field != value) { field = value; client = null } }
    /**
     * The interceptor reads this on every request rather than at build time, so a change takes
     * effect at once without a rebuild.
     */
    var token: String? = null
    private var client: Api? = null

    val api: Api
        get() = client ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val req = chain.request()
                // header() replaces any Authorization header already set; with no token, the
                // request goes out unchanged.
                chain.proceed(token?.let { req.newBuilder().header("Authorization", "Bearer $it").build() } ?: req)
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(Api::class.java).also { client = it }

    /** Runs one call; a refusal becomes the server's message, any other failure its own. */
    suspend fun <T> call(block: suspend Api.() -> T): Result<T> = try {
        Result.success(api.block())
    } catch (e: HttpException) {
        // An error body can be read only once, so it is taken here before parsing.
        val body = e.response()?.errorBody()?.string()
        // A body like {"message":"Invalid OTP"} yields "Invalid OTP". An empty body, non-JSON text
        // or a missing key throws inside runCatching and falls back to the response's status
        // message.
        val msg = runCatching { Gson().fromJson(body, JsonObject::class.java).get("message").asString }.getOrNull()
        Result.failure(ApiError(msg ?: e.message(), e.code()))
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it must be caught and rethrown before
        // the general branch; otherwise a cancelled coroutine would carry on with a failure
        // Result.
        throw e
    } catch (e: Exception) {
        // I/O errors, parse errors and build errors all land here with code 0, which
        // loginWithToken does not treat as a refusal.
        Result.failure(ApiError(e.message ?: "Network error", 0))
    }
}

class ApiError(message: String, val code: Int) : Exception(message)
