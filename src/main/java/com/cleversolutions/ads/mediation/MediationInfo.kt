/*
 * Describes one network placement. Settings stay a JSON string, and readSettings parses a new
 * JSONObject on every call, throwing on invalid JSON.
 */
package com.cleversolutions.ads.mediation

import org.json.JSONObject

class MediationInfo(val net: String, val identifier: String, val label: String, private val settings: String) {
    fun readSettings() = JSONObject(settings)
}

class NotFoundIDException(name: String) : Exception("$name not found")
