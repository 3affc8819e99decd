package com.fenrotor.dungeonbreakers;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
