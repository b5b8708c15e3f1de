/*
 * Records 16 kHz mono 16-bit microphone audio into memory and returns it as a complete WAV byte
 * array. start() opens an AudioRecord and launches an IO coroutine that reads samples, writes them
 * as little-endian bytes into a shared buffer and publishes each chunk's peak as amplitude. stop()
 * halts the device, waits for the reader, then adds a 44-byte header; cancel() does the same
 * teardown but discards the data. Each start must be followed by stop or cancel, and stop throws
 * if nothing was started.
 */
package app.dorsavia.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Minimal PCM recorder that keeps the WAV container in memory.
 */
class AudioRecorder(private val scope: CoroutineScope) {
    private var recorder: AudioRecord? = null
    private var job: Job? = null
    /**
     * Replaced on every start and written by the reader coroutine; stop reads it only after join,
     * so the final chunk is included.
     */
    private var bytes = ByteArrayOutputStream()
    private var startedAt = 0L

    /**
     * Written on an IO thread and readable from other threads; stays within 0 to 1 and drops to 0
     * when reading ends.
     */
    @Volatile
    var amplitude: Float = 0f
        private set

    val isRecording: Boolean get() = job?.isActive == true

    @SuppressLint("MissingPermission")
    fun start() {
        if (isRecording) error("Already recording")
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) error("Audio input is unavailable")
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            (minimum * 2).coerceAtLeast(4096),
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            error("Audio input could not be initialized")
        }
        recorder = audioRecord
        bytes = ByteArrayOutputStream()
        startedAt = System.currentTimeMillis()
        amplitude = 0f
        audioRecord.startRecording()
        job = scope.launch(Dispatchers.IO) {
            val buffer = ShortArray(2048)
            try {
                // Ends when stop() takes the device out of the recording state or the coroutine is
                // cancelled.
                while (isActive && audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val count = audioRecord.read(buffer, 0, buffer.size)
                    if (count > 0) {
                        val chunk = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                        var peak = 0
                        for (index in 0 until count) {
                            peak = max(peak, abs(buffer[index].toInt()))
                            chunk.putShort(buffer[index])
                        }
                        // Scaled by 32768, so a peak of 16384 gives 0.5; a sample of -32768 gives
                        // exactly 1.
                        amplitude = (peak / 32768f).coerceIn(0f, 1f)
                        bytes.write(chunk.array())
                        ensureActive()
                    }
                }
            } finally {
                amplitude = 0f
            }
        }
    }

    suspend fun stop(): RecordedAudio {
        val active = job ?: error("Not recording")
        // Stopping the device first lets the read loop end so join can return; errors from stop
        // are ignored.
        runCatching { recorder?.stop() }
        active.join()
        job = null
        recorder?.release()
        recorder = null
        val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
        return RecordedAudio(wav(bytes.toByteArray()), durationMs)
    }

    suspend fun cancel() {
        if (job == null) return
        runCatching { recorder?.stop() }
        job?.cancelAndJoin()
        job = null
        recorder?.release()
        recorder = null
        bytes.reset()
        amplitude = 0f
    }

    private fun wav(pcm: ByteArray): ByteArray {
        val bytesPerSample = BITS_PER_SAMPLE / 8
        val dataLength = pcm.size
        // The RIFF size of 36 plus data counts every byte after the first eight.
        val output = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN)
        output.put("RIFF".toByteArray(Charsets.US_ASCII))
        output.putInt(36 + dataLength)
        output.put("WAVE".toByteArray(Charsets.US_ASCII))
        output.put("fmt ".toByteArray(Charsets.US_ASCII))
        output.putInt(16)
        // Format 1 is uncompressed PCM.
        output.putShort(1)
        output.putShort(CHANNELS.toShort())
        output.putInt(SAMPLE_RATE)
        // Byte rate: 16000 × 1 × 2 = 32000 bytes per second.
        output.putInt(SAMPLE_RATE * CHANNELS * bytesPerSample)
        output.putShort((CHANNELS * bytesPerSample).toShort())
        output.putShort(BITS_PER_SAMPLE.toShort())
        output.put("data".toByteArray(Charsets.US_ASCII))
        output.putInt(dataLength)
        output.put(pcm)
        return output.array()
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }
}
