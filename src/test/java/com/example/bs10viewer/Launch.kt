package com.example.bs10viewer

import camera.CameraStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start here (README): brings up the camera stand-in, launches MainActivity in Robolectric
 * from the manifest's launcher intent with host 127.0.0.1, presses btnSession as a user would and
 * prints the screen once the live view plays. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        CameraStandIn().use {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("host", "127.0.0.1")
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            activity.press(R.id.btnSession)
            idleUntil { activity.text(R.id.statusText).startsWith("ライブ再生中") && activity.player().isPlaying }
            val player = activity.player()
            println("""
                |== ${activity.title} ==
                |status:  ${activity.text(R.id.statusText)}
                |buttons: ${activity.text(R.id.btnSession)} | ${activity.text(R.id.btnLiveStart)} | ${activity.text(R.id.btnLiveStop)}
                |player:  ${if (player.isPlaying) "playing" else "not playing"} ${player.currentMediaItem?.localConfiguration?.uri}
                |log:
                |${activity.text(R.id.logText)}""".trimMargin())
        }
    }
}
