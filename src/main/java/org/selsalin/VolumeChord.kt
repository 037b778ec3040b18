/*
 * Turns press and release events of the two volume keys into actions. A lone press yields a volume
 * step, and a press of the other key while the first is held back yields one brightness toggle.
 * Held keys repeat. The first press of a gesture stays pending until windowMillis passes, it is
 * released, or the other key arrives. The caller must call tick at or after deadline so that
 * held-back and repeat steps fire on time, and must pass a millisecond clock that does not go
 * backwards.
 */
package org.selsalin

class VolumeChord(
    private val windowMillis: Long = 200L,
    private val repeatDelayMillis: Long = 500L,
    private val repeatIntervalMillis: Long = 50L,
) {
    enum class Key { UP, DOWN }

    enum class Event { DOWN, REPEAT, UP, CANCEL }

    enum class Action { VOLUME_UP, VOLUME_DOWN, TOGGLE_BRIGHTNESS }

    private val pressed = linkedSetOf<Key>()
    private val repeats = mutableMapOf<Key, Long>()
    private var pending: Key? = null
    private var pendingAt = 0L
    private var chord = false

    /**
     * This is the earliest time tick has work: the end of the pending window or the soonest
     * repeat. It is null when nothing waits.
     */
    val deadline: Long?
        get() = buildList {
            pending?.let { add(pendingAt + windowMillis) }
            addAll(repeats.values)
        }.minOrNull()

    fun tick(now: Long): List<Action> {
        val actions = mutableListOf<Action>()
        pending?.let { key ->
            if (now >= pendingAt + windowMillis) {
                pending = null
                actions += key.volume()
            }
        }
        // Iterates a copy because the loop writes new times into repeats. Each key fires at most
        // once per tick; a key held from 0 steps at about 500, then about every 50.
        for ((key, nextAt) in repeats.toMap()) {
            if (now >= nextAt) {
                actions += key.volume()
                repeats[key] = now + repeatIntervalMillis
            }
        }
        return actions
    }

    fun event(key: Key, event: Event, now: Long): List<Action> {
        if (event == Event.CANCEL) {
            reset()
            return emptyList()
        }

        val actions = tick(now).toMutableList()
        when (event) {
            Event.DOWN -> {
                if (key in pressed) return actions
                val first = pending
                when {
                    // The other key went down while the first press was still held back: a chord.
                    first != null && first != key && first in pressed -> {
                        // Clearing repeats and setting chord silences both keys until every key is
                        // released, when chord resets.
                        pending = null
                        repeats.clear()
                        chord = true
                        actions += Action.TOGGLE_BRIGHTNESS
                    }
                    !chord -> {
                        repeats[key] = now + repeatDelayMillis
                        // Only the first key of a gesture is held back; a key pressed while
                        // another is held but no longer pending steps at once.
                        if (pressed.isEmpty()) {
                            pending = key
                            pendingAt = now
                        } else {
                            actions += key.volume()
                        }
                    }
                }
                pressed += key
            }
            Event.REPEAT -> Unit
            Event.UP -> {
                repeats.remove(key)
                val wasPressed = pressed.remove(key)
                // A tap released inside the window sends its step here on release rather than
                // waiting for tick.
                if (wasPressed && !chord && pending == key) {
                    pending = null
                    actions += key.volume()
                }
                if (pressed.isEmpty()) chord = false
            }
            Event.CANCEL -> Unit
        }
        return actions
    }

    fun reset() {
        pressed.clear()
        repeats.clear()
        pending = null
        chord = false
    }

    private fun Key.volume(): Action = if (this == Key.UP) Action.VOLUME_UP else Action.VOLUME_DOWN
}
