/*
 * Feeds VolumeChord key events stamped in milliseconds and checks the actions it returns, with no
 * Android runtime involved.
 */
package org.selsalin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.selsalin.VolumeChord.Action.TOGGLE_BRIGHTNESS
import org.selsalin.VolumeChord.Action.VOLUME_DOWN
import org.selsalin.VolumeChord.Action.VOLUME_UP
import org.selsalin.VolumeChord.Event.DOWN
import org.selsalin.VolumeChord.Event.UP
import org.selsalin.VolumeChord.Key

class VolumeChordTest {
    private val chord = VolumeChord()

    @Test
    fun otherKeyAfterTheWindowStepsInsteadOfToggling() {
        chord.event(Key.UP, DOWN, 0)
        // The second key comes 300 ms after the first, past the chord window, so each press comes
        // out as a single step, the earlier one first.
        assertEquals(listOf(VOLUME_UP, VOLUME_DOWN), chord.event(Key.DOWN, DOWN, 300))
    }

    @Test
    fun chordSilencesBothKeysUntilAllAreReleased() {
        chord.event(Key.UP, DOWN, 0)
        assertEquals(listOf(TOGGLE_BRIGHTNESS), chord.event(Key.DOWN, DOWN, 50))
        // After a chord nothing is pending, so no later tick can emit a step.
        assertEquals(null, chord.deadline)
        chord.event(Key.UP, UP, 100)
        assertEquals(emptyList<VolumeChord.Action>(), chord.event(Key.UP, DOWN, 150))
        assertEquals(emptyList<VolumeChord.Action>(), chord.tick(2000))
        chord.event(Key.UP, UP, 2000)
        chord.event(Key.DOWN, UP, 2000)
        // A fresh press steps again only after both keys have been released.
        assertEquals(listOf(VOLUME_UP), chord.event(Key.UP, DOWN, 3000) + chord.event(Key.UP, UP, 3010))
    }
}
