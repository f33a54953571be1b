// Plain stand-in of the XBox platform server (the real one can't be had), serving on 127.0.0.1:
// GET /dns, POST /api for the commands of REQ_CMD, the H5 page, the OAID certificate it is given
// and the files of the update folder it is given. Its answers are made from what it is sent and given.
package com.evlarix.xbox.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class PlatformServer(
    val port: Int,
    private val updateDir: File? = null,
    private val certFile: File? = null
) {
    val base = "http://127.0.0.1:$port"

    // every /api request received, in order; crash logs as they came
    val requests = mutableListOf<JSONObject>()
    val crashLogs = mutableListOf<String>()

    // the next this many logins (11030) are answered with an error
    @Volatile
    var failLogins = 0

    private val users = LinkedHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/dns") { reply(it, ok(JSONObject().put("dns", base))) }
        server.createContext("/api") { reply(it, api(JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)))) }
        server.createContext("/h5/") { send(it, 200, "<html><body><h1>XBox H5</h1></body></html>".toByteArray(), "text/html") }
        server.createContext("/cert.pem") { file(it, certFile) }
        server.createContext("/updates/") { file(it, updateDir?.let { d -> File(d, it.requestURI.path.substringAfterLast('/')) }) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun api(req: JSONObject): JSONObject {
        synchronized(requests) { requests.add(req) }
        val body = req.optJSONObject("body") ?: JSONObject()
        println("[platform server] cmd ${req.optString("cmd")} from ${body.optString("package_name")} oaid=${body.optString("oaid")}")
        return when (req.optString("cmd")) {
            "11030" -> login(body)
            "11014" -> wxLogin(body)
            "11036" -> if (certFile?.isFile == true) ok(JSONObject().put("pem", "$base/cert.pem")) else error(404, "no certificate")
            "11231" -> {
                val log = body.optString("logs")
                synchronized(crashLogs) { crashLogs.add(log) }
                println("[platform server] crash log: ${log.take(300)}...")
                ok(JSONObject())
            }
            else -> error(-1, "unknown cmd ${req.optString("cmd")}")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        if (failLogins > 0) {
            failLogins--
            return error(500, "login failed")
        }
        val device = md5("${body.optString("dev_version")}/${body.optString("oaid")}/${body.optString("package_name")}")
        val updates = JSONArray()
        updateDir?.listFiles { f -> f.isFile && !f.name.endsWith(".txt") }?.sortedBy { it.name }?.forEach {
            val note = File(it.path + ".txt")
            updates.put(JSONObject().put("url", "$base/updates/${it.name}").put("sign", md5(it.readBytes()))
                .put("content", if (note.isFile) note.readText() else ""))
        }
        return ok(JSONObject()
            .put("h5_url", "$base/h5/index.html?device=$device")
            .put("aes_secret", md5("secret/$device").take(16))
            .put("device", device)
            .put("update_data", updates)
            .put("platform", JSONObject().put("wechat", JSONObject().put("appid", "wx" + md5(body.optString("package_name")).take(16)))))
    }

    // a WeChat code is a user; a user logged in with an upper's uid becomes that user's minion
    private fun wxLogin(body: JSONObject): JSONObject {
        val code = body.optString("code")
        if (code.isEmpty() || code == "null") return error(40029, "invalid code")
        val user = synchronized(users) {
            users.getOrPut(code) {
                val uid = 10000 + users.size + 1
                JSONObject().put("uid", uid).put("uuid", md5(code)).put("nickname", "wx_$code")
                    .put("head", "$base/h5/head/$uid.png").put("level", 1).put("vip", 0).put("exp", 0)
                    .put("agent", 0).put("sex", 0).put("gold", 0).put("coin", 0).put("cash", 0).put("power", 0)
                    .put("upper", body.optString("upper").toIntOrNull() ?: 0).put("IdCardChecked", false)
                    .put("mbl", "").put("account", "wx_$uid").put("isBan", 0)
                    .put("invite_url", "$base/h5/index.html?upper=$uid")
            }
        }
        val uid = user.getInt("uid")
        val minion = JSONArray()
        synchronized(users) { users.values.filter { it.getInt("upper") == uid && it !== user } }.forEach {
            minion.put(JSONObject().put("uid", it.getInt("uid")).put("level", it.getInt("level"))
                .put("nickname", it.getString("nickname")).put("vip", it.getInt("vip"))
                .put("headPic", it.getString("head")).put("uuid", it.getString("uuid")))
        }
        val receipt = JSONObject().put("area", body.optString("vendor")).put("name", user.getString("nickname"))
            .put("mobile", 13800000000L + uid).put("addr", body.optString("package_name"))
        return ok(JSONObject().put("token", md5("$code/${body.optString("device")}"))
            .put("user", JSONObject(user.toString()).put("minion", minion).put("receipt", receipt)))
    }

    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("msg", "success").put("data", data)

    private fun error(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private fun reply(ex: HttpExchange, json: JSONObject) = send(ex, 200, json.toString().toByteArray(), "application/json")

    // whole file, or from the offset of a "Range: bytes=N-" request
    private fun file(ex: HttpExchange, file: File?) {
        if (file == null || !file.isFile) return send(ex, 404, ByteArray(0), "text/plain")
        val bytes = file.readBytes()
        val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toInt()
        if (from == null || from == 0 || from >= bytes.size) return send(ex, 200, bytes, "application/octet-stream")
        ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(from, bytes.size), "application/octet-stream")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    companion object {
        fun md5(text: String) = md5(text.toByteArray())

        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
