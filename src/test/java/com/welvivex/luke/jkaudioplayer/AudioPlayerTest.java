/*
 * Unit tests for the AudioPlayer module under Robolectric. setUp fakes a proximity sensor whose
 * maximum range is FAR and 1000 ms tracks with no preparation delay. It also records every
 * MediaPlayer the module creates, so the helpers read the newest one and the list size counts
 * restarts. Tests advance the main looper by hand with idle, so a start, a completion or a
 * broadcast only takes effect after idling. After each step they check the AudioManager mode and
 * speaker, the registered receivers, the sensor listener and the wake lock.
 */
package com.welvivex.luke.jkaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private static final String URL = "http://localhost/a.mp3";
    private static final String OTHER_URL = "http://localhost/b.mp3";
    /**
     * Used both as the sensor's maximum range and as the far reading; 0 is the near reading.
     */
    private static final float FAR = 5f;

    /**
     * Collects whatever the module passes to its end callback.
     */
    private final List<Object> ended = new ArrayList<>();
    /**
     * Filled by the create listener in order of creation; the last entry is the module's current
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application application;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximity;
    private AudioPlayer module;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(FAR);
        shadowOf(sensorManager).addSensor(proximity);
        // Each track lasts 1000 ms, so idle(100) or idle(500) lands mid-track and idle(2000)
        // passes the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        module = new AudioPlayer();
        module.mWXSDKInstance = new WXSDKInstance(application);
        module.onEnded(ended::add);
    }

    @After
    public void resetEmuiLevel() {
        // Utils.level is static and outlives a single test, so it is put back to 0 to keep one
        // test's level from changing the next.
        Utils.level = 0;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer current() {
        return players.get(players.size() - 1);
    }

    private State state() {
        return shadowOf(current()).getState();
    }

    private boolean playing() {
        return current().isPlaying();
    }

    private void proximity(float value) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {value}).setTimestamp(1).build());
    }

    private boolean lockHeld() {
        // Null until the module creates a wake lock, which counts as not held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private void headset(Intent intent) {
        application.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so idling runs the receiver before
        // the caller asserts.
        idle(0);
    }

    @Test
    public void playPreparesThenStartsAndListens() {
        module.play(URL);
        // Right after play the player is prepared but not yet playing; it starts only once the
        // looper is idled.
        assertEquals(State.PREPARED, state());
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        assertTrue(shadowOf(sensorManager).hasListener(module, proximity));
        idle(100);
        assertTrue(playing());

        // The same url again keeps the track and its one receiver; another url replaces it.
        module.play(URL);
        assertEquals(1, players.size());
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        module.play(OTHER_URL);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(OTHER_URL), shadowOf(current()).getDataSource());
        // The count staying at 1 shows that replacing the track does not leave a second headset
        // receiver registered.
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        idle(100);
        assertTrue(playing());
    }

    @Test
    public void endCallbackFiresOnceThenSpeakerRestoredAndAllFreed() {
        module.play(URL);
        idle(100);
        // Near at 100 ms restarts the track on the earpiece, and the 2000 ms idle then runs that
        // 1000 ms restart to its end.
        proximity(0f);
        idle(2000);
        assertEquals(1, ended.size());
        // The callback data is a JSONObject carrying a fixed message string.
        assertEquals("播放完成", ((JSONObject) ended.get(0)).getString("message"));
        // With route 0 the end puts the mode back to MODE_NORMAL with the speaker on, even though
        // the near reading had switched to the earpiece.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(State.END, state());
        // The end also unregisters the receiver and releases the wake lock taken on the near
        // reading.
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
        assertFalse(lockHeld());

        // Route 1 keeps the earpiece after the end; the used callback does not fire again.
        module.setRoute(1);
        module.play(URL);
        idle(2000);
        assertEquals(1, ended.size());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void pauseAndResume() {
        module.play(URL);
        idle(100);
        module.pause();
        assertEquals(State.PAUSED, state());
        module.resume();
        assertTrue(playing());
    }

    @Test
    public void stopReleasesSoTheNextPlayPlaysItsUrl() {
        module.play(URL);
        idle(100);
        module.stop();
        assertEquals(State.END, state());
        module.play(OTHER_URL);
        idle(100);
        // Two players show that stop discarded the first, so play builds a new one instead of
        // reusing it.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(OTHER_URL), shadowOf(players.get(1)).getDataSource());
        assertTrue(playing());
        // A paused track is stopped too.
        module.pause();
        module.stop();
        assertEquals(State.END, state());
        // Stopping also unregisters the headset receiver.
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void setRouteBeforePlay() {
        module.setRoute(1);
        // Route 1 gives MODE_IN_COMMUNICATION with the speaker off; route 0 gives MODE_NORMAL with
        // the speaker on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        module.setRoute(0);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        // Route 5 leaves the mode at MODE_RINGTONE, so that value changes nothing.
        module.setRoute(5);
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
    }

    @Test
    public void getRouteReturnsTheAudioManagerModeBeforePlay() {
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        // Before any play the route is read straight from the AudioManager mode, here
        // MODE_IN_CALL.
        assertEquals(AudioManager.MODE_IN_CALL, (int) module.getRoute());
    }

    @Test
    public void headsetPlugAndUnplug() {
        module.play(URL);
        audioManager.setSpeakerphoneOn(true);
        // A plug broadcast with state 1 turns the speaker off.
        headset(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audioManager.isSpeakerphoneOn());
        // Unplugged in normal mode: back to the speaker; a missing state counts as unplugged.
        headset(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        // Unplugged while in MODE_IN_CALL, the module keeps the speaker off and moves to
        // MODE_IN_COMMUNICATION instead of returning to the speaker.
        headset(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void proximityNearRestartsOnEarpieceAndFarReturnsToSpeaker() {
        module.play(URL);
        idle(500);
        // Near at 500 ms switches to the earpiece, takes the wake lock and restarts the track on a
        // second player.
        proximity(0f);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(lockHeld());
        assertEquals(2, players.size());
        idle(100);
        assertTrue(playing());
        // A position under 500 ms after a 100 ms idle shows the restart begins near the start of
        // the track, not where the first player was.
        assertTrue(players.get(1).getCurrentPosition() < 500);
        // Far restores MODE_NORMAL and the speaker and releases the wake lock.
        proximity(FAR);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(lockHeld());
    }

    @Test
    public void proximityIgnoredWithHeadsetAfterRouteOneOrWithNoPlayer() {
        module.play(URL);
        idle(100);
        // With a wired headset in, a near reading changes nothing.
        audioManager.setWiredHeadsetOn(true);
        proximity(0f);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        audioManager.setWiredHeadsetOn(false);
        module.setRoute(1);
        // After setRoute(1) a far reading no longer brings the speaker back.
        proximity(FAR);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        module.setRoute(0);
        // Idling 2000 ms ends the track, so with no player a near reading creates none and takes
        // no wake lock.
        idle(2000);
        proximity(0f);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(1, players.size());
        assertFalse(lockHeld());
    }

    @Test
    public void emuiLevelRestartsTheTrackOnSpeaker() throws IOException {
        File root = Files.createTempDirectory("system").toFile();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        File prop = new File(root, "build.prop");
        // Utils.getEmuiLeval reads build.prop under the Android root, pointed here at a temp dir.
        // A missing file, a missing key and a non-numeric value all give 0, and only a numeric
        // value is returned.
        assertEquals(0, Utils.getEmuiLeval());
        Files.writeString(prop.toPath(), "ro.build.version.sdk=35\n");
        assertEquals(0, Utils.getEmuiLeval());
        Files.writeString(prop.toPath(), "ro.build.hw_emui_api_level=x\n");
        assertEquals(0, Utils.getEmuiLeval());
        Files.writeString(prop.toPath(), "ro.build.hw_emui_api_level=11\n");
        assertEquals(11, Utils.getEmuiLeval());

        module.play(URL);
        idle(500);
        MediaPlayer first = players.get(0);
        // With the level read as 11, changeToSpeaker at 500 ms ends the first player and plays the
        // track again on a new one in MODE_NORMAL.
        module.changeToSpeaker();
        assertEquals(State.END, shadowOf(first).getState());
        assertNotSame(first, current());
        idle(100);
        assertTrue(playing());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void activityDestroyReleasesEverything() {
        module.play(URL);
        idle(100);
        // The near reading leaves the wake lock held, so destroy is checked to release it along
        // with the player, the receiver and the sensor listener.
        proximity(0f);
        module.onActivityDestroy();
        assertEquals(State.END, state());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
        assertFalse(shadowOf(sensorManager).hasListener(module));
        assertFalse(lockHeld());
    }

    @Test
    public void callsBeforePlayAreNoOps() {
        // With no player yet, these calls must not throw or create one.
        module.pause();
        module.resume();
        module.stop();
        module.onActivityDestroy();
        assertTrue(players.isEmpty());
    }

    @Test
    public void badUrlOrPlayerErrorNeverFiresTheEndCallback() {
        // Setting the data source for URL throws IOException, so play fails before the track ever
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreadable"));
        module.play(URL);
        idle(2000);
        // The failed player ends up released, and no receiver is left registered.
        assertEquals(State.END, state());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());

        module.play(OTHER_URL);
        idle(100);
        // An error (what 1, extra 0) during playback unregisters the receiver, and neither failure
        // ever reaches the end callback.
        shadowOf(players.get(1)).invokeErrorListener(1, 0);
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
        idle(2000);
        assertTrue(ended.isEmpty());
        module.play(URL);
        // A third player shows that play after an error builds a new one.
        assertEquals(3, players.size());
    }
}
