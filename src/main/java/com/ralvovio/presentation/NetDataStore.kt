/*
 * Each public method wraps one endpoint in a cold Observable, so nothing is sent until something
 * subscribes, and every new subscription repeats the request. The shared call helper builds the
 * URL from the configured base. It attaches the session token, or the guest token when there is
 * none, posts a JSON body when one is given, and returns only the data field for the caller to
 * cast. List endpoints go through list and message-only endpoints go through response. signIn and
 * userInfo also write what they receive into UserSession before emitting.
 */
package com.ralvovio.presentation

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ralvovio.demo.ConnectSettings
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.bean.UserEditor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * The panel API client. Every answer is `{"code": 0, "msg": …, "data": …}`; another code fails
 * the call with the server's message. Calls run on the IO scheduler.
 */
object NetDataStore {
    private val client = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A plain GET, for subscriptions. */
    fun fetch(url: String): String = text(Request.Builder().url(url).build())

    /** The answer's body; an unsuccessful answer fails with its HTTP status. */
    private fun text(request: Request): String =
        client.newCall(request).execute().use {
            // isSuccessful means a status from 200 to 299, so a 404, for example, fails as "HTTP
            // 404 for" followed by the request URL.
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for ${it.request.url}")
            it.body!!.string()
        }

    /**
     * This blocks on the network, and every caller reaches it only through async, which moves the
     * work onto the IO scheduler.
     */
    private fun call(path: String, body: Any? = null): Any? {
        val builder = Request.Builder().url(ConnectSettings.baseUrl() + path)
        (UserSession.getInstance().token() ?: ConnectSettings.guestToken())?.let { builder.header("Authorization", it) }
        // Without a body the builder keeps its default method, GET; with one, fastjson serialises
        // the body and it is posted.
        if (body != null) builder.post(JSON.toJSONString(body).toRequestBody(jsonType))
        val json = JSON.parseObject(text(builder.build()))
        // fastjson's getIntValue reads a missing code as 0, so an answer without a code passes
        // this check.
        if (json.getIntValue("code") != 0) throw IOException(json.getString("msg"))
        // The value may be null, an object or an array; each caller casts it to its endpoint's
        // shape, and a wrong cast fails that Observable.
        return json["data"]
    }

    /**
     * fromCallable turns anything the block throws, such as the IOException from call, into
     * onError for the subscriber.
     */
    private fun <T> async(block: () -> T): Observable<T> = Observable.fromCallable(block).subscribeOn(Schedulers.io())

    private fun <T> list(path: String, type: Class<T>): Observable<List<T>> =
        async { (call(path) as JSONArray).toJavaList(type) }

    private fun response(path: String, body: Any): Observable<Response> =
        async { Response().apply { msg = (call(path, body) as JSONObject?)?.getString("msg") } }

    /** Signs in and saves the session, which posts `sign_in_status_changed` User. */
    fun signIn(editor: UserEditor): Observable<Response> = async {
        val data = call("/api/login", editor) as JSONObject
        UserSession.getInstance().signIn(editor, data.getString("token"), data.getObject("user", User::class.java))
        Response().apply { msg = data.getString("msg") }
    }

    /** The signed-in user's info, saved as the current user. */
    fun userInfo(): Observable<User> = async {
        (call("/api/user") as JSONObject).toJavaObject(User::class.java).also { UserSession.getInstance().update(it) }
    }

    fun config(): Observable<JSONObject> = async { call("/api/config") as JSONObject }

    fun hosts(): Observable<List<String>> = list("/api/hosts", String::class.java)

    fun token(): Observable<String> = async { (call("/api/token") as JSONObject).getString("token") }

    fun lines(): Observable<JSONObject> = async { call("/api/nodeinfo") as JSONObject }

    fun notices(): Observable<List<Notification>> = list("/api/notices", Notification::class.java)

    fun tickets(): Observable<List<Ticket>> = list("/api/tickets", Ticket::class.java)

    /**
     * A null id is written into the path as the text null, giving /api/tickets/null.
     */
    fun ticketDetail(id: String?): Observable<Ticket> =
        async { (call("/api/tickets/$id") as JSONObject).toJavaObject(Ticket::class.java) }

    fun replies(ticketId: String?): Observable<List<Reply>> = list("/api/tickets/$ticketId/replies", Reply::class.java)

    fun checkIn(captcha: String): Observable<Result> =
        async { (call("/api/checkin", mapOf("captcha" to captcha)) as JSONObject).toJavaObject(Result::class.java) }

    fun sendCode(email: String): Observable<Response> = response("/api/code", mapOf("email" to email))

    fun resetPassword(editor: UserEditor): Observable<Response> = response("/api/reset", editor)
}
