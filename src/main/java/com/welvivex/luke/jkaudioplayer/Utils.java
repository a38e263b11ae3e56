/*
 * Reads the EMUI API level from the system build.prop file and caches it in a static field;
 * AudioPlayer.changeToSpeaker uses it to decide whether to restart playback.
 */
package com.welvivex.luke.jkaudioplayer;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Utils {

    /**
     * Only a positive value is cached, so a device without the property, or with an unparseable or
     * zero value, re-reads the file on every call.
     */
    static int level = 0;

    public static int getEmuiLeval() {
        if (level > 0) {
            return level;
        }
        Properties prop = new Properties();
        File file = new File(Environment.getRootDirectory(), "build.prop");

        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                prop.load(in);
                in.close();


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A missing file or a failed load leaves prop empty, so the result stays 0.
        if (prop.containsKey("ro.build.hw_emui_api_level")) {
            String levelStr = prop.getProperty("ro.build.hw_emui_api_level");

            try {
                level = Integer.parseInt(levelStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return level;
    }
}
