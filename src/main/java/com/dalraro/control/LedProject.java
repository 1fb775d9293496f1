/*
 * Holds one lazily created, process-wide project whose single panel is created with it and handed
 * out by reference to every caller.
 */
package com.dalraro.control;

/** The app's project: the screen it drives. */
public class LedProject {

    private static LedProject instance;
    private final LedPanel panel = new LedPanel();

    public static synchronized LedProject getInstance() {
        if (instance == null) {
            instance = new LedProject();
        }
        return instance;
    }

    public LedPanel getPanel() {
        return panel;
    }
}
