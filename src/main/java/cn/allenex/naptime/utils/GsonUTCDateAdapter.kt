package cn.allenex.naptime.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as ISO-8601 in UTC, e.g. "2018-03-01T08:30:00.000Z"; the milliseconds may be absent when
 * read.
 */
class GsonUTCDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val text = json.asString
        try {
            return format(if (text.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text)
        } catch (e: ParseException) {
            throw JsonParseException(text, e)
        }
    }
}
