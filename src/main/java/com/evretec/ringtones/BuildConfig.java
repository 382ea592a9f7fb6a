package com.evretec.ringtones;

/** Build constants (written by hand: the Maven build generates none). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evretec.ringtones";
}
