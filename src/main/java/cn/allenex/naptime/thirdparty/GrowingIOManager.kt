/*
 * Turns a Record or User into a JSONObject and hands it to the GrowingIO SDK singleton, one
 * payload per call.
 */
package cn.allenex.naptime.thirdparty

import cn.allenex.naptime.model.Record
import cn.allenex.naptime.model.User
import com.growingio.android.sdk.collection.GrowingIO
import org.json.JSONObject

/**
 * Sends the app's analytics to GrowingIO: a finished nap as an event, the user as people attributes.
 */
object GrowingIOManager {
    fun uploadRecord(record: Record) {
        // When startTime is null, JSONObject.put with a null value drops the startTime key; score
        // and both degrees are converted to Int before sending.
        GrowingIO.getInstance().track("nap_record", JSONObject()
                .put("userId", record.userID)
                .put("recordId", record.recordID)
                .put("duration", record.duration)
                .put("startTime", record.startTime?.time)
                .put("score", record.score.toInt())
                .put("relaxDegree", record.relaxDegree.toInt())
                .put("sleepDegree", record.sleepDegree.toInt()))
    }

    fun uploadCSAPI(user: User) {
        GrowingIO.getInstance().setPeopleVariable(JSONObject()
                .put("userId", user.userID)
                .put("name", user.name))
    }
}
