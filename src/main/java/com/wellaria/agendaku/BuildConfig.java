package com.wellaria.agendaku;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
