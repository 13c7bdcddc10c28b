/*
 * Player lifecycle states, each exposing a fixed integer value to UTS.
 */
package uts.sdk.modules.limeStreamAudio

import io.dcloud.uts.UTSEnumInt

enum class PlayState(override val value: Int) : UTSEnumInt {
    idle(0),
    playing(1),
    paused(2),
    released(3),
}
