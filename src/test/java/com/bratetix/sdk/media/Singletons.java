package com.bratetix.sdk.media;

import java.lang.reflect.Field;

/** Each test has a new application: the singletons it reaches are forgotten, so they are made anew for it. */
public final class Singletons {
    private Singletons() {
    }

    /** Clears each static field of a given class that holds that class's own instance. */
    public static void forget(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
