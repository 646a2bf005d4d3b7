/*
 * Posts one JSON body naming the product and each code with its version to host plus
 * /v1/checkUpdate, and turns the reply into an UpdateResponse. HttpClient does the transfer; this
 * class only builds the body and reads the answer's items.
 */
package com.heytap.nearx.cloudconfig.update

import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem
import com.heytap.nearx.cloudconfig.bean.UpdateResponse
import com.heytap.nearx.http.HttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Asks the config server which of the given codes changed.
 */
class CheckUpdateRequest(private val httpClient: HttpClient) {

    /**
     * A server that can't be reached gives code -1, one that refuses gives its status; both with no
     * items.
     */
    fun request(host: String?, items: List<ConfigRequestItem>, productId: String): UpdateResponse {
        // The body has product_id plus items, with one object per request item. org.json drops a
        // key put with null, so a null code is sent without config_code.
        val body = JSONObject()
            .put("product_id", productId)
            .put("items", JSONArray(items.map {
                JSONObject().put("config_code", it.configCode()).put("version", it.version)
            }))
        val response = try {
            httpClient.execute("$host$PATH", body.toString().toByteArray())
        } catch (e: IOException) {
            return UpdateResponse(-1, null, null)
        }
        // Any status but 200, other 2xx codes included, is returned with its code and no items.
        if (response.code != 200) {
            return UpdateResponse(response.code, null, null)
        }
        val json = JSONObject(String(response.body))
        // A reply without an items array gives an empty list, not null.
        val array = json.optJSONArray("items") ?: JSONArray()
        // config_code and version are required: if an entry lacks either, getString or getInt
        // throws JSONException out of request. The other fields fall back to 0 or an empty string.
        val configs = (0 until array.length()).map { array.getJSONObject(it) }.map {
            ConfigItem(
                it.getString("config_code"),
                it.getInt("version"),
                it.optInt("type"),
                it.optInt("net_type"),
                it.optString("url"),
                it.optString("signature")
            )
        }
        // A missing max_version reads as 0.
        return UpdateResponse(200, configs, json.optInt("max_version"))
    }

    private companion object {
        const val PATH = "/v1/checkUpdate"
    }
}
