package com.fenbetia.accelerator;

/**
 * A behavior attributed to a {@link Persona}.
 */
public class Behavior {
    public final String id;
    public final String name;

    Behavior(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        // Used for logging.
        return "id:" + id + " name:" + name;
    }
}
