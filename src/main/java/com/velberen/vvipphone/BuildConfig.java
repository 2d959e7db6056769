package com.velberen.vvipphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
