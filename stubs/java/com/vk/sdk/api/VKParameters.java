package com.vk.sdk.api;

import java.util.LinkedHashMap;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.VKParameters}: the parameters of a
 * request, sent as their strings.
 */
public class VKParameters extends LinkedHashMap<String, Object> {

    /** Builds the parameters from key, value, key, value, ... */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters p = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            p.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return p;
    }
}
