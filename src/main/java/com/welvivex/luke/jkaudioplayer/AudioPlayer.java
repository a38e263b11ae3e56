/*
 * Plays one audio URL at a time for a Weex script and moves its sound between loudspeaker,
 * earpiece and wired headset. play builds and prepares a MediaPlayer, registers the proximity
 * sensor listener and a headset-plug receiver, while destroyData tears the player and receiver
 * down again; destroyData is reached from stop, completion, errors, a URL change and activity
 * teardown. Proximity readings and plug events change the AudioManager mode and speakerphone flag,
 * and a proximity wake lock darkens the screen while the phone is held close. isReceiver, set
 * through setRoute, pins output to the earpiece and turns off the sensor-driven switching.
 */
package com.welvivex.luke.jkaudioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;

public class AudioPlayer extends WXModule implements SensorEventListener {

    private MediaPlayer mediaPlayer = null;
    private JSCallback endCallback = null;
    private Context mContext;
    private AudioManager audioManager = null;
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private HeadsetReceiver headsetReceiver = null;

    /**
     * Last URL passed to play; the route-switch methods call play with it again to rebuild a
     * released player.
     */
    private String urlPath = null;

    /**
     * Set by setRoute(1) and cleared by setRoute(0); while true, onSensorChanged ignores readings
     * and a finished track keeps the earpiece route.
     */
    private boolean isReceiver = false;//是否固定使用听筒
    /**
     * 开始播放音频
     * url:请求地址
     */

    @JSMethod(uiThread = false)
    public void play(String url) {
        mContext = mWXSDKInstance.getContext();
        // A different URL releases the old player so a new one is built below; the same URL keeps
        // the existing player.
        if (mediaPlayer != null && !TextUtils.equals(url, urlPath)) {
            destroyData();
        }
        urlPath = url;
        audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
        sensorManager = (SensorManager) mContext.getSystemService(mContext.SENSOR_SERVICE);
        powerManager = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);//距离传感器
        // The listener stays registered after destroyData, and onSensorChanged returns while
        // mediaPlayer is null; only onActivityDestroy unregisters it.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        registerHeadsetReceiver();
        // A player for the same url is kept, paused or playing; another url was released above.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        initListeners();
        try {
            mediaPlayer.setDataSource(urlPath);
            // Starting playback is left to the prepared listener from initListeners; an
            // IOException here releases the player and the headset receiver.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            destroyData();
        }
    }

    /**
     * 播放结束后的回调
     **/
    @JSMethod(uiThread = false)
    public void onEnded(JSCallback callback) {
        // Only the first callback is kept; completion invokes it once and clears it, so the script
        // has to register again for each track.
        if (endCallback == null) {
            endCallback = callback;
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerHeadsetReceiver() {
        // play calls this on every call, so the guard prevents a second registration; destroyData
        // clears the field so the next play registers anew.
        if (headsetReceiver != null) {
            return;
        }
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(headsetReceiver, filter);
    }

    private void initListeners() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                JSONObject object = new JSONObject();
                object.put("message", "播放完成");
                if (endCallback != null) {
                    endCallback.invoke(object);
                    endCallback = null;
                }
                // A track that ends leaves the phone in MODE_NORMAL with speakerphone on, unless
                // setRoute fixed the earpiece.
                if (!isReceiver) {
                    changeToSpeakerNoStop();
                }
                destroyData();
                // Releases any proximity wake lock so the screen is not left off after the track.
                setScreenOn();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                destroyData();
                return false;
            }
        });
    }
    /**
     * 暂停播放音乐
     */
    @JSMethod(uiThread = false)
    public void pause() {
        // With no player (never played, stopped, finished or failed) pause and resume do nothing.
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
    /**
     * 重新开始
     */
    @JSMethod(uiThread = false)
    public void resume() {
        if (mediaPlayer == null) {
            return;
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }
    /**
     * 停止播放
     */
    @JSMethod(uiThread = false)
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        // A playing, paused or just prepared track is stopped and released.
        destroyData();
        setScreenOn();
    }
    /**
     * 设置播放路由
     */
    @JSMethod(uiThread = false)
    public void setRoute(final Integer index) {
        // Creates audioManager if needed, so a route can be set before the first play.
        decideNullData();
        // 0 selects the loudspeaker, 1 the earpiece; any other value changes nothing.
        if (index == 0) {
            isReceiver = false;
            changeToSpeakerNoStop();
        } else if (index == 1) {
            isReceiver = true;
            changeToReceiverNoStop();
        }

    }
    /**
     * 获取播放路由
     */

    @JSMethod(uiThread = false)
    public Integer getRoute() {
        decideNullData();
        // Returns the AudioManager mode, not the index setRoute takes: after setRoute(1) on
        // Honeycomb or later it is MODE_IN_COMMUNICATION (3), after setRoute(0) MODE_NORMAL (0).
        return audioManager.getMode();
    }

    private void decideNullData() {//判断mContext,audioManager对象是否为空
        if (mContext == null) {
            mContext = mWXSDKInstance.getContext();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
        }
    }

    /**
     * 销毁数据
     **/
    private void destroyData() {
        if (headsetReceiver != null) {
            // Uses the context stored by play; the receiver is dropped together with the player,
            // and the next play registers it again.
            mContext.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer = null;
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The plug event's state is 1 when a headset is plugged in and 0 when it is
                // removed; a missing extra counts as removed.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    changeToHeadset();
                } else if (state == 0) {
                    // On unplug the current mode picks the route: MODE_NORMAL means the
                    // loudspeaker was in use, and any other mode means the earpiece.
                    if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
                        changeToSpeakerNoStop();
                    } else {
                        changeToReceiverNoStop();
                    }
                }
            }
        }

    }

    /**
     * 切换到耳机
     **/
    public void changeToHeadset() {
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * 切换到听筒
     **/
    public void changeToReceiver() {
        // Reached only from onSensorChanged after its null check. A playing track is released and
        // replayed by a new player after the mode change, so it restarts from the beginning.
        if (mediaPlayer.isPlaying()) {//正在播放的时候
            destroyData();
            changeToReceiverNoStop();
            play(urlPath);
        } else {// 听筒没有播放的时候
            changeToReceiverNoStop();
        }
    }

    /**
     * 切换到听筒，不影响当前的播放
     */
    public void changeToReceiverNoStop() {
        if (audioManager == null) {
            return;
        }
        audioManager.setSpeakerphoneOn(false);
        // MODE_IN_COMMUNICATION needs API 11; older versions fall back to MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

    }

    public boolean isWiredHeadsetOn() {
        if (audioManager == null) {
            // Reporting true without an AudioManager makes onSensorChanged skip the reading.
            return true;
        } else {
            return audioManager.isWiredHeadsetOn();
        }
    }

    /**
     * 切换到扬声器
     **/
    public void changeToSpeaker() {
        // EMUI 设备上切换到扬声器后重新开始播放
        if (Utils.getEmuiLeval() > 0) {
            // A paused player survives, and play of the same url then returns early, so only a
            // playing track is restarted.
            if (mediaPlayer.isPlaying()) {
                destroyData();
            }
            changeToSpeakerNoStop();
            play(urlPath);
        } else {
            changeToSpeakerNoStop();
        }
    }

    /**
     * 切换到扬声器，不影响当前的播放
     **/
    public void changeToSpeakerNoStop() {
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);//设置扬声器模式
        audioManager.setSpeakerphoneOn(true);

    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        float range = event.values[0];
        // Readings are ignored when there is no player, when a wired headset is in, or when
        // setRoute fixed the earpiece.
        if (mediaPlayer == null || isWiredHeadsetOn() || isReceiver) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            // A distance equal to the sensor maximum means nothing is near, which selects
            // loudspeaker and screen on; any smaller value means the phone is at the ear, which
            // selects earpiece and screen off.
            if (range == sensor.getMaximumRange()) {
                changeToSpeaker();

                setScreenOn();
            } else {
                changeToReceiver();

                setScreenOff();
            }
        } else if (range == sensor.getMaximumRange()) {
            changeToSpeaker();
            setScreenOn();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void setScreenOff() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
        }
        // Each near reading acquires the lock again, and the ten-minute timeout lets it lapse even
        // if no far reading follows.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    private void setScreenOn() {
        if (wakeLock != null) {
            // Turning off reference counting lets this single release drop the lock even after
            // several acquires from repeated near readings.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Tears down the player, headset receiver, sensor listener and wake lock; a later play
        // fetches the services and registers everything again.
        destroyData();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        sensor = null;
        wakeLock = null;
        powerManager = null;
    }
}
