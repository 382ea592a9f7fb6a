/*
 * A single-constant enum with no fields or methods.
 */
package com.evretec.ringtones;

/** How the player gets a remote track: it streams it. */
public enum PlayerType {
    STREAM
}
