/*
 * Records through the app's capture path while Robolectric's AudioRecord is fed a synthetic tone,
 * then checks the level meter, transcription, review and saving with the audio kept, and the retry
 * and discard paths after a failed transcription.
 */
package app.dorsavia.android

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordTest : AppHarness() {
    /**
     * Volatile because the recording thread reads it while the test thread sets it to zero for
     * silence.
     */
    @Volatile private var amplitude = 8000.0

    @Before
    fun microphone() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Counts samples across reads, so the sine stays continuous from one buffer to the next.
        var sample = 0
        // A 440 Hz tone (or silence) at the real rate, so a capture holds what its duration says.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Each read waits size * 1000 / SAMPLE_RATE ms, so 700 ms of recording yields
                    // about 700 ms of audio.
                    Thread.sleep(size * 1000L / AudioRecorder.SAMPLE_RATE)
                    for (i in 0 until size) data[offset + i] = (amplitude * sin(2 * PI * 440 * sample++ / AudioRecorder.SAMPLE_RATE)).toInt().toShort()
                    return size
                }
            }
        }
    }

    /**
     * The 700 ms pause gives the capture enough audio to transcribe before Stop.
     */
    private fun record() {
        click("Record")
        waitFor("Stop")
        Thread.sleep(700)
        click("Stop")
    }

    @Test
    fun recordingIsTranscribedReviewedSavedWithItsAudio() {
        lateinit var api: NativeApi
        launchHome {
            api = it
            // Positional: AI on in system mode, no own key, empty prompt and integrations, retain
            // original audio on, dark theme off; the kept audio is what audioFor reads below.
            it.saveSettings(RemoteSettings(true, "system", "anthropic/claude-sonnet-5-5", false, "", emptyMap(), true, false))
        }
        click("Record")
        waitFor("Stop")
        Thread.sleep(700)
        // The level meter follows the tone's peak (8000 of 32768) while the elapsed time shows.
        waitFor("0:00")
        compose.waitUntil(5_000) {
            // The level is peak over full scale: 8000 / 32768 is about 0.244, inside 0.2 to 0.3.
            compose.onAllNodes(SemanticsMatcher("level") { (it.config.getOrNull(ProgressBarRangeInfo)?.current ?: 0f) in 0.2f..0.3f })
                .fetchSemanticsNodes().isNotEmpty()
        }
        click("Stop")
        waitFor("Review note")
        waitFor("tone 440 hertz")
        click("Save")
        waitFor("Tone 440 hertz.")
        val note = runBlocking { api.notes() }.single()
        val wav = stub.audioFor(note.id)!!
        // A WAV file begins with "RIFF", a four-byte size, then "WAVE" in bytes 8 to 11.
        assertEquals("RIFF", String(wav, 0, 4))
        assertArrayEquals("WAVE".toByteArray(), wav.copyOfRange(8, 12))
    }

    @Test
    fun failedTranscriptionCanBeRetriedOrDiscarded() {
        launchHome()
        // With the stub failing, transcription fails and the retry dialog shows the error text.
        stub.outage = true
        record()
        waitFor("Transcription failed")
        waitFor("Deepgram transcription failed: Service unavailable")
        stub.outage = false
        // Retry sends the same capture again, with no new recording, and now reaches review.
        click("Retry")
        waitFor("Review note")
        click("Discard")
        // Silence comes back as no speech; discarding drops the capture.
        amplitude = 0.0
        record()
        waitFor("Deepgram transcription failed: No audio detected")
        click("Discard")
        waitGone("Transcription failed")
        waitFor("Record")
    }
}
