/*
 * Stand-in server for runs and tests on this machine. It answers for the outside services the app
 * talks to: its own backend (api.renlatix.cn, the Retrofit services in
 * cn.renlatix.android.service.retrofit), the m.renlatix.cn pages (android_version.json, which is also
 * the update JSON the update-app stand-in reads, the apk, images, plain pages) and WeChat's OAuth API
 * (api.weixin.qq.com, a plain stand-in). Clients reach it as an HTTP proxy (http.proxyHost /
 * http.proxyPort), so it routes on host + path. Its data is stubs/cn/renlatix/stubserver/data.json,
 * read relative to the working directory, or the file named by -Dstubserver.data.
 */
package cn.renlatix.stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread

private typealias Params = Map<String, List<String>>

object StubServer {
    private const val M = "http://m.renlatix.cn"
    private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
    private var server: HttpServer? = null

    /** Every request as "METHOD host path?query", path and query as sent, host without port. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var data = JSONObject()
    private var products = listOf<JSONObject>()
    private var users = ArrayList<JSONObject>()
    private var comments = ArrayList<JSONObject>()
    private val tokens = HashMap<String, String>()                  // token -> user id
    private val praise = HashMap<String, MutableSet<String>>()      // user id -> praised review ids
    private val collections = HashMap<String, MutableSet<String>>() // user id -> "type:id"

    private class Fail(val code: Int, message: String) : Exception(message)
    private class Answer(val code: Int, val body: Any, val type: String = "application/json; charset=utf-8")

    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        reset()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a run's JVM can
        // still exit while the server is up.
        thread(isDaemon = true) { s.start() }.join()
        server = s
        return s.address.port
    }

    /** Reloads the data file: drops tokens, praise, collections, new comments and users, and requests. */
    @Synchronized
    fun reset() {
        data = JSON.parseObject(File(System.getProperty("stubserver.data", "stubs/cn/renlatix/stubserver/data.json")).readText())
        val cols = data.getJSONArray("productColumns")
        products = data.getJSONArray("products").map { row ->
            val p = JSONObject()
            cols.forEachIndexed { i, c -> p[c as String] = (row as JSONArray)[i] }
            // offers "40:899,41:919": the price of each size on offer; a product with none is not on sale
            val offers = p.getString("offers").split(',').filter { it.isNotEmpty() }
                    .associate { it.substringBefore(':') to BigDecimal(it.substringAfter(':')) }
            p["offers"] = offers
            p["tb_min_price"] = offers.values.minOrNull()
            p
        }
        users = ArrayList(data.getJSONArray("users").map { it as JSONObject })
        comments = ArrayList(data.getJSONArray("comments").map { it as JSONObject })
        tokens.clear()
        praise.clear()
        collections.clear()
        requests.clear()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println(start())
        CountDownLatch(1).await()
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        // a proxy request carries the absolute URI, an origin-form one only the Host header
        val host = (uri.host ?: ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = uri.rawPath ?: "/"
        requests.add("${ex.requestMethod} $host $path" + (uri.rawQuery?.let { "?$it" } ?: ""))
        val q = params(uri.rawQuery)
        val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val a = try {
            synchronized(this) {
                when (host) {
                    "api.renlatix.cn" -> Answer(200, api(path, q, body))
                    "m.renlatix.cn" -> m(path)
                    "api.weixin.qq.com" -> Answer(200, weixin(path, q))
                    else -> throw Fail(404, "unknown host $host")
                }
            }
        } catch (e: Fail) {
            Answer(e.code, mapOf("error" to mapOf("message" to e.message)))
        } catch (e: Exception) {
            e.printStackTrace()
            Answer(500, mapOf("error" to mapOf("message" to e.toString())))
        }
        val bytes = when (a.body) {
            is ByteArray -> a.body
            is String -> a.body.toByteArray()
            else -> JSON.toJSONString(a.body, SerializerFeature.DisableCircularReferenceDetect).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(raw: String?): Params = (raw ?: "").split('&').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            .groupBy({ it.first }, { it.second })

    private fun Params.one(k: String) = this[k]?.firstOrNull() ?: ""
    private fun Params.int(k: String, d: Int) = one(k).toIntOrNull() ?: d

    private fun api(path: String, q: Params, body: String): Any = when (path) {
        "/product/list" -> page(sort(filter(q, "search"), q.one("order")), q.int("page", 1), q.int("count", 40)).map { product(it) }
        "/product/listcount" -> filter(q, "search").size
        "/products/keys" -> keys(q)
        // each product with its relations: the other products of the same brand and type
        "/product/rel" -> q.one("products").split(',').mapNotNull { id -> products.find { it["id"] == id } }.map { p ->
            product(p).also { it["rels"] = products.filter { it !== p && it["brand"] == p["brand"] && it["series"] == p["series"] }.take(3).map { product(it) } }
        }
        "/product/hascollection" -> "product:" + q.one("product") in collected(me(q))
        "/product" -> product(products.find { it["id"] == q.one("id") || it["pid"] == q.one("pid") } ?: throw Fail(404, "产品不存在"))
        "/tbkpro/single" -> {
            val p = products.find { it["pid"] == q.one("pid") }
            val offers = p?.let { offers(it) } ?: mapOf()
            // without a size: the lowest price of any size on offer
            val price = if (q.one("size").isEmpty()) offers.values.minOrNull() else offers[q.one("size")]
            if (p == null || price == null) mapOf("has" to false)
            else mapOf("has" to true, "price" to price, "numiid" to p["numiid"], "title" to p["name"], "url" to "https://item.taobao.com/item.htm?id=${p["numiid"]}")
        }
        "/banner" -> data.getJSONArray("banners")
        "/searchquery" -> data.getJSONArray("searchquery").take(q.int("count", 100))
        "/wordpress/post/list" -> {
            // both come Base64-encoded; a classification may name several, comma-separated
            val cls = b64(q.one("classification")).split(',').filter { it.isNotEmpty() }
            val tag = b64(q.one("tag"))
            page(reviews().filter { (cls.isEmpty() || it.getString("classification") in cls) && (tag.isEmpty() || tag in it.getJSONArray("tags")) },
                    q.int("page", 1), q.int("count", 15)).map { review(it) }
        }
        "/recommend/postinsert" -> postinsert(q.int("q", 0), q.int("page", 1))
        "/praise/haspraise" -> q.one("object") in praised(me(q))
        "/praise/review" -> {
            val u = me(q)
            val r = reviewById(q.one("id"))
            praised(u).add(r.getString("id"))
            review(r)
        }
        "/collection/add" -> {
            val u = me(q)
            if (q.one("type") == "review") reviewById(q.one("id")) else products.find { it["id"] == q.one("id") } ?: throw Fail(404, "产品不存在")
            collected(u).add(q.one("type") + ":" + q.one("id"))
            true
        }
        "/collection/hascollction" -> q.one("type") + ":" + q.one("object") in collected(me(q))
        "/comment/review" -> {
            val u = me(q)
            // content is the URI-encoded JSON {"id": review id, "content": Base64 of the text}
            val c = JSON.parseObject(URLDecoder.decode(q.one("content"), "UTF-8"))
            val r = reviewById(c.getString("id"))
            val text = b64(c.getString("content") ?: "")
            if (text.isEmpty()) throw Fail(400, "评论内容不能为空")
            comments.add(JSONObject().fluentPut("user", u).fluentPut("review", r["id"]).fluentPut("content", text))
            "评论成功"
        }
        // myreply: the user's own comments; replyforme: the comments that answer the user
        "/comment/myreply", "/comment/replyforme" -> {
            val l = comments.filter { it.getString(if (path == "/comment/myreply") "user" else "to") == q.one("user") }
            mapOf("totalRow" to l.size, "list" to page(l, q.int("page", 1), q.int("count", 10)))
        }
        "/user/signin" -> {
            val b = JSON.parseObject(body)
            user(users.find { (it["userName"] == b["username"] || it["phone"] == b["username"]) && it["password"] != null && it["password"] == b["password"] }
                    ?: throw Fail(400, "用户名或密码错误"))
        }
        "/user/info" -> user(when {
            q.containsKey("user") -> users.find { it["id"] == q.one("user") } ?: throw Fail(404, "用户不存在")
            q.containsKey("wxunionid") -> account("wxunionid", q.one("wxunionid"), q.one("nickname"), q.one("headimgurl"), "weixin")
            else -> throw Fail(400, "缺少用户")
        })
        "/user/tokenByTaoBaoOpenid" -> JSON.parseObject(body).let { user(account("tbopenid", it.getString("openid"), it.getString("name"), it.getString("headImg"), "taobao")) }
        else -> if (path.startsWith("/wordpress/post/")) review(reviewById(path.substringAfterLast('/'))) else throw Fail(404, "not found")
    }

    private fun m(path: String): Answer {
        val v = data.getJSONObject("version")
        return when {
            // UpdateAppUtils reads new_version, the update-app stand-in the rest
            path == "/android_version.json" -> Answer(200, mapOf("update" to "Yes", "new_version" to v["new_version"], "apk_file_url" to M + v["apk"],
                    "update_log" to v["update_log"], "target_size" to v["target_size"]))
            path == v["apk"] -> Answer(200, ByteArray(v.getIntValue("apk_size")), "application/vnd.android.package-archive")
            Regex(".*\\.(png|jpe?g|gif)").matches(path) -> Answer(200, PNG, "image/png")
            else -> Answer(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>renlatix</title></head><body><p>$path</p></body></html>",
                    "text/html; charset=utf-8")
        }
    }

    private fun weixin(path: String, q: Params): Any {
        val w = data.getJSONArray("weixin").map { it as JSONObject }
        return when (path) {
            "/sns/oauth2/access_token" -> w.find { it["code"] == q.one("code") }?.let {
                mapOf("access_token" to "ACCESS_" + it["openid"], "openid" to it["openid"])
            } ?: mapOf("errcode" to 40029, "errmsg" to "invalid code")
            "/sns/userinfo" -> w.find { it["openid"] == q.one("openid") && "ACCESS_" + it["openid"] == q.one("access_token") }?.let {
                mapOf("openid" to it["openid"], "nickname" to it["nickname"], "headimgurl" to it["headimgurl"], "unionid" to it["unionid"])
            } ?: mapOf("errcode" to 40001, "errmsg" to "invalid credential")
            else -> throw Fail(404, "not found")
        }
    }

    /** The products that match query, saletype and the key values named by the repeated parameter [keys]. */
    private fun filter(q: Params, keys: String): List<JSONObject> {
        val words = text(q.one("query")).lowercase().split(' ').filter { it.isNotEmpty() }
        // values of one key widen the choice (Nike or adidas), different keys narrow it
        val chosen = (q[keys] ?: listOf()).map { keyValue(it) }.groupBy({ it.first }, { it.second })
        return products.filter { p ->
            val s = "${p["name"]} ${p["brand"]} ${p["series"]} ${p["pid"]}".lowercase()
            words.all { it in s } && (q.one("saletype") != "onsale" || offers(p).isNotEmpty()) && chosen.all { (k, v) -> p.getString(k) in v }
        }
    }

    /** A key value's id as (key id, value name); an unknown id matches no product. */
    private fun keyValue(id: String): Pair<String, String> {
        for (k in data.getJSONArray("keys")) for (v in (k as JSONObject).getJSONArray("values"))
            if ((v as JSONArray)[0] == id) return k.getString("id") to v.getString(1)
        return "?" to id
    }

    /** The key values still found among the products of the current choice, without those chosen. */
    private fun keys(q: Params): List<Map<String, Any?>> {
        val chosen = q["exclude"] ?: listOf()
        val ps = filter(q, "exclude")
        return data.getJSONArray("keys").map { k ->
            k as JSONObject
            k.getJSONArray("values").map { it as JSONArray }.filter { v -> v[0] !in chosen && ps.any { it[k.getString("id")] == v[1] } }
                    .map { mapOf("id" to it[0], "name" to it[1], "value" to it[0]) }
                    .let { mapOf("id" to k["id"], "name" to k["name"], "value" to k["id"], "values" to it) }
        }.filter { (it["values"] as List<*>).isNotEmpty() }
    }

    /** order is field:asc or field:desc; products without the field come last. */
    private fun sort(l: List<JSONObject>, order: String): List<JSONObject> {
        if (order.isEmpty()) return l
        val c = if (order.endsWith(":desc")) reverseOrder<BigDecimal>() else naturalOrder()
        return l.sortedWith(compareBy(nullsLast(c)) { it[order.substringBefore(':')]?.toString()?.toBigDecimalOrNull() })
    }

    private fun <T> page(l: List<T>, page: Int, count: Int) = l.drop((page - 1).coerceAtLeast(0) * count).take(count)

    @Suppress("UNCHECKED_CAST")
    private fun offers(p: JSONObject) = p["offers"] as Map<String, BigDecimal>

    private fun product(p: JSONObject): MutableMap<String, Any?> {
        val min = offers(p).values.minOrNull()?.toPlainString()
        val max = offers(p).values.maxOrNull()?.toPlainString()
        val img = "$M/images/product/${p["pid"]}.jpg"
        // the list rows and the detail page read the camel-case names, the postinsert rows the lower-case ones
        return linkedMapOf("id" to p["id"], "cid" to p["id"], "pid" to p["pid"], "name" to p["name"], "nameStr" to p["name"],
                "brand" to p["brand"], "series" to p["series"], "gender" to p["gender"], "releasedate" to p["releasedate"],
                "listprice" to p["listprice"].toString(), "listPrice" to p["listprice"].toString(),
                "saleprice" to (if (min == null) "" else if (min == max) min else "$min-$max"), "singleSalePrice" to min, "tbprice" to min,
                "tbPriceStr" to min?.let { "¥$it" }, "img" to img, "image" to img, "images" to listOf(img), "url" to "$M/product/${p["id"]}",
                "praiseCount" to collections.values.count { "product:${p["id"]}" in it },
                "saleLogos" to if (min == null) listOf() else listOf(mapOf("name" to "淘宝", "img" to "$M/images/taobao.png")))
    }

    private fun reviews() = data.getJSONArray("reviews").map { it as JSONObject }
    private fun reviewById(id: String) = reviews().find { it["id"] == id } ?: throw Fail(404, "评测不存在")

    private fun review(r: JSONObject): Map<String, Any?> {
        val id = r.getString("id")
        val img = "$M/images/review/$id.jpg"
        return LinkedHashMap<String, Any?>(r).apply {
            put("postName", r["postTitle"])
            put("image", img)
            put("phoneImage", img)
            putIfAbsent("redirect", "$M/review/$id")
            // counted from what the users did
            put("praiseCount", r.getLongValue("praiseCount") + praise.values.count { id in it })
            put("commentCount", comments.count { it["review"] == id }.toString())
        }
    }

    private fun postinsert(n: Int, page: Int): Map<String, Any?> {
        val all = data.getJSONArray("postinserts")
        // the inserts come round again, so every q has one
        val p = LinkedHashMap<String, Any?>(all.getJSONObject(Math.floorMod(n, all.size)))
        (p.remove("filter") as JSONObject?)?.let { f ->
            val keys = f.getJSONArray("keys").map { it.toString() }
            // MainActivity.goProductFilter reads keys as Base64 of the URL-encoded JSON [{"id":…}]
            val k = Base64.getEncoder().encodeToString(URLEncoder.encode(JSON.toJSONString(keys.map { mapOf("id" to it) }), "UTF-8").toByteArray())
            p["listUrl"] = "$M/products?saletype=${f["saletype"]}&order=${f["order"]}&keys=" + URLEncoder.encode(k, "UTF-8")
            p["list"] = page(sort(filter(mapOf("saletype" to listOf(f.getString("saletype")), "search" to keys), "search"), f.getString("order")), page, 6)
                    .map { product(it) }
        }
        p["q"] = n
        p["page"] = page
        return p
    }

    /** The signed-in user's id that the token names. */
    private fun me(q: Params) = tokens[q.one("token")] ?: throw Fail(401, "请先登录")

    private fun praised(u: String) = praise.getOrPut(u) { HashSet() }
    private fun collected(u: String) = collections.getOrPut(u) { HashSet() }

    /** The user signed in through WeChat or Taobao, made on first sign-in. */
    private fun account(key: String, value: String, name: String?, head: String?, type: String) = users.find { it[key] == value }
            ?: JSONObject().fluentPut("id", (users.maxOf { it.getIntValue("id") } + 1).toString()).fluentPut("userName", name)
                    .fluentPut("headImg", head).fluentPut("accountType", type).fluentPut("userType", 1).fluentPut(key, value).also { users.add(it) }

    private fun user(u: JSONObject): Map<String, Any?> {
        val id = u.getString("id")
        val token = tokens.entries.find { it.value == id }?.key ?: UUID.randomUUID().toString().replace("-", "").also { tokens[it] = id }
        return mapOf("id" to id, "token" to token, "userName" to u["userName"], "userType" to u["userType"], "phone" to u["phone"],
                "headImg" to u["headImg"], "login" to u["userName"], "accountType" to u["accountType"])
    }

    private fun b64(s: String) = String(Base64.getMimeDecoder().decode(s), Charsets.UTF_8).trim()

    // SearchActivity sends the query as Base64 of the URI-encoded text, ProductFragment as it is
    private fun text(s: String): String {
        val b = try { Base64.getMimeDecoder().decode(s) } catch (e: IllegalArgumentException) { null }
        return if (b != null && b.isNotEmpty() && b.all { it in 0x20..0x7e }) URLDecoder.decode(String(b), "UTF-8") else s
    }
}
