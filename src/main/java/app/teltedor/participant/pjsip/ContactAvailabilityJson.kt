/*
 * Converts ContactAvailability to and from JSON with org.json. encode writes every field and puts
 * JSONObject.NULL for missing minutes. decode reads that shape back and returns null instead of
 * throwing when anything does not match.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.ContactAvailability
import org.json.JSONArray
import org.json.JSONObject

object ContactAvailabilityJson {
    fun decode(value: JSONObject?): ContactAvailability? {
        value ?: return null
        return runCatching {
            val days = value.getJSONArray("days")
            // Exactly seven day entries are required; any other count makes the whole decode
            // return null.
            require(days.length() == 7)
            ContactAvailability(
                enabled = value.get("enabled") as Boolean,
                timeZone = value.get("timeZone") as String,
                days = (0 until days.length()).map { index ->
                    val day = days.getJSONObject(index)
                    ContactAvailability.Day(
                        dayOfWeek = day.get("dayOfWeek") as Int,
                        startMinute = if (day.has("startMinute") && day.isNull("startMinute")) {
                            null
                        } else {
                            day.get("startMinute") as Int
                        },
                        endMinute = if (day.has("endMinute") && day.isNull("endMinute")) {
                            null
                        } else {
                            day.get("endMinute") as Int
                        }
                    )
                }
            )
        }.getOrNull()
    }

    fun encode(value: ContactAvailability?): JSONObject? {
        value ?: return null
        return JSONObject()
            .put("enabled", value.enabled)
            .put("timeZone", value.timeZone)
            .put(
                "days",
                JSONArray().also { days ->
                    value.days.forEach { day ->
                        days.put(
                            JSONObject()
                                .put("dayOfWeek", day.dayOfWeek)
                                .put("startMinute", day.startMinute ?: JSONObject.NULL)
                                .put("endMinute", day.endMinute ?: JSONObject.NULL)
                        )
                    }
                }
            )
    }
}
