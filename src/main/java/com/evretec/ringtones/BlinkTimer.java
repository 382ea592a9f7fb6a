/*
 * Keeps one Runnable, given at construction, in a package-visible final field.
 */
package com.evretec.ringtones;

/** Holds the step that makes a screen's clock blink: each run shows or hides it in turn. */
public class BlinkTimer {
    final Runnable step;

    public BlinkTimer(Runnable step) {
        this.step = step;
    }
}
