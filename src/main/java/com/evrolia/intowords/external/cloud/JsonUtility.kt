/*
 * Builds JSON-WSP request objects with Gson. initBaseRequestObject sets the type, version and
 * method name, and initArgument attaches an empty "args" object. The addArgumentToJson overloads
 * then write into that "args" object.
 */
package com.evrolia.intowords.external.cloud

import com.google.gson.JsonObject

/**
 * Needs initArgument to have run on json first: without an "args" member, the lookup yields null
 * and asJsonObject throws.
 */
fun addArgumentToJson(json: JsonObject, key: String, value: String) {
    json["args"].asJsonObject.addProperty(key, value)
}

fun addArgumentToJson(json: JsonObject, key: String, value: Int) {
    json["args"].asJsonObject.addProperty(key, value)
}

fun addArgumentToJson(json: JsonObject, key: String, value: Boolean) {
    json["args"].asJsonObject.addProperty(key, value)
}

fun addArgumentToJson(json: JsonObject, key: String, value: JsonObject) {
    json["args"].asJsonObject.add(key, value)
}

fun initBaseRequestObject(method: String): JsonObject {
    val obj = JsonObject()
    obj.addProperty("type", "jsonwsp/request")
    obj.addProperty("version", "1.0")
    obj.addProperty("methodname", method)

    return obj
}

fun initArgument(jsonObject: JsonObject): JsonObject {
    val obj = JsonObject()
    jsonObject.add("args", obj)

    return obj
}
