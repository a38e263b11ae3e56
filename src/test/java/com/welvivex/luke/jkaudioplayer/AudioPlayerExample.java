/*
 * Drives the AudioPlayer module the way its host would, inside Robolectric. It fakes a device
 * whose tracks all last TRACK_MS and which has a proximity sensor, and applies an optional route
 * from the route system property. It then plays each url from the comma-separated urls property in
 * turn, printing the end callback's data, and finally tears the module down.
 */
package com.welvivex.luke.jkaudioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The start: does what the Weex host does with the module, under Robolectric.
 * mvn -q test -Dtest=AudioPlayerExample -Durls=URL[,URL...] [-Droute=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerExample {

    private static final int TRACK_MS = 2000;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The device: every track is TRACK_MS long, and there is a proximity sensor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

        AudioPlayer player = new AudioPlayer();
        player.mWXSDKInstance = new WXSDKInstance(context);
        String route = System.getProperty("route");
        if (route != null && !route.isEmpty()) {
            // Integer.valueOf throws NumberFormatException for a non-numeric route, which fails
            // the run.
            player.setRoute(Integer.valueOf(route));
        }
        System.out.println("route: " + player.getRoute());
        // With urls unset the split yields one empty string, which the check below skips, so
        // nothing plays.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty()) {
                continue;
            }
            // A fresh callback is registered before each play because the module fires a given end
            // callback at most once.
            JSCallback onEnded = data -> System.out.println(url + " " + data);
            player.onEnded(onEnded);
            player.play(url);
            // Advancing the main looper by 2500 ms carries the 2000 ms track past its end, so the
            // callback prints before the next url starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
        }
        player.onActivityDestroy();
    }
}
