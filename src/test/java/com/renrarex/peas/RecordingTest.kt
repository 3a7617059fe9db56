/*
 * Tests how a recording names its speakers and summarises its processing state, using minimal
 * Speaker and Recording values and no server.
 */
package com.renrarex.peas

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingTest {
    /**
     * Every speaker with a person id gets the same person name, so several speakers can point at
     * one person.
     */
    private fun speaker(label: String, personId: Int?, confidence: Double?, manual: Boolean = false) =
        Speaker(0, label, personId, personId?.let { "Ann" }, confidence, manual)

    private fun recording(vararg speakers: Speaker, transcript: String? = "hi", status: String? = "completed") =
        Recording(1, 0, 1.0, transcript, null, status, speakers.toList(), emptyList())

    @Test
    fun displayShowsANameBareOnlyWhenManualOrSureAndUnshared() {
        // Both speakers share one person: the manual one keeps the bare name, while the other
        // falls back to its voice label without a hint.
        val shared = recording(speaker("S_0", 1, 10.0, manual = true), speaker("S_1", 1, 90.0))
        assertEquals(SpeakerDisplay("Ann", null, true), shared.display("S_0"))
        assertEquals(SpeakerDisplay("Voice 1", null, false), shared.display("S_1"))
        // Confidence 75.0 is enough for a bare name; 74.9 or null turns the name into a hint
        // beside the voice label.
        assertEquals(SpeakerDisplay("Ann", null, false), recording(speaker("S_0", 1, 75.0)).display("S_0"))
        assertEquals(SpeakerDisplay("Voice 0", "Ann", false), recording(speaker("S_0", 1, 74.9)).display("S_0"))
        assertEquals(SpeakerDisplay("Voice 0", "Ann", false), recording(speaker("S_0", 1, null)).display("S_0"))
        assertEquals(SpeakerDisplay("Voice 2", null, false), recording(speaker("S_2", null, null)).display("S_2"))
        // A label with no matching speaker still maps to a voice number, and a null label reads
        // "Unknown".
        assertEquals(SpeakerDisplay("Voice 5", null, false), recording().display("SPEAKER_05"))
        assertEquals(SpeakerDisplay("Unknown", null, false), recording().display(null))
    }

    @Test
    fun voiceLabelAndStage() {
        assertEquals("Voice 3", Recording.voiceLabel("SPEAKER_03"))
        // Leading zeros drop and a bare number also gets the prefix; other labels pass through
        // unchanged.
        assertEquals("Voice 2", Recording.voiceLabel("2"))
        assertEquals("narrator", Recording.voiceLabel("narrator"))
        // A null status reads as still processing. Completed with text gives an empty stage, and
        // completed with blank text gives "no text".
        assertEquals("processing…", recording(status = null).stage)
        assertEquals("", recording().stage)
        assertEquals("no text", recording(transcript = " ").stage)
        assertEquals("processing failed", recording(status = "failed").stage)
        assertEquals("no speech detected", recording(status = "no_speech").stage)
        assertEquals("queued", recording(status = "queued").stage)
    }
}
