package com.dortarix.androidhttp;

public final class R {
    private R() {
    }
}
