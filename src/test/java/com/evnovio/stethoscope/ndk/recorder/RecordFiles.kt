package com.evnovio.stethoscope.ndk.recorder

import com.evnovio.stethoscope.ndk.AACFile
import java.io.File
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin

/** A record as the app saves one: a tone through the native AAC recorder, then DectoneRecord's trailer. */
fun writeRecord(dir: String, title: String, date: Long, ms: Int): MicRecord {
    val path = "$dir/$title.aac"
    val file = AACFile.newInstance()
    check(file.create(44100, 1, 0, path) && file.startRecordToBuffer() && file.routeRecordToFile())
    file.write(ShortArray(44100 * ms / 1000) { (8000 * sin(2 * PI * 440 * it / 44100)).toInt().toShort() })
    val record = MicRecord()
    record.length = file.currentTick.duration.toLong()
    record.amplitudes = file.allAmplitudes.map { (it * 127).toInt().coerceAtLeast(1).toByte() }.toByteArray()
    check(file.saveRecord() == path)
    file.close()
    record.title = title
    record.fileName = "$title.aac"
    record.path = path
    record.uid = UUID.randomUUID().toString()
    record.date = date
    check(DectoneRecord.create(record))
    return record
}

/** The audio part of a record file, before its trailer. */
fun audioOf(record: MicRecord): ByteArray =
    File(record.path).readBytes().copyOf(DectoneRecord(record.path).fdTrack.length.toInt())
