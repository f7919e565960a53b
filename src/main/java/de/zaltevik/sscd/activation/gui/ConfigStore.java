/*
 * Process-wide sampler flag, set by Main from arguments and read by Controller during activation.
 */
package de.zaltevik.sscd.activation.gui;

public class ConfigStore {
    private static boolean samplerMode = false;

    public static boolean isSamplerMode() {
        return samplerMode;
    }

    public static void setSamplerMode(final boolean mode) {
        samplerMode = mode;
    }
}
