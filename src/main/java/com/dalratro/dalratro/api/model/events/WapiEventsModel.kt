package com.dalratro.dalratro.api.model.events

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * data is nullable, so an event may carry no data at all. JsonObject is not Serializable, so Java
 * serialization writes data as its JSON text.
 */
data class WapiEventsModel (
    var event: String,
    var event_timestamp: Long,
    var data: JsonObject?

): Serializable {

  private fun writeObject(out: ObjectOutputStream) {
    out.writeUTF(event)
    out.writeLong(event_timestamp)
    out.writeObject(data?.toString())
  }

  private fun readObject(input: ObjectInputStream) {
    event = input.readUTF()
    event_timestamp = input.readLong()
    data = (input.readObject() as String?)?.let { JsonParser().parse(it).asJsonObject }
  }
}
