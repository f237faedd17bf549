package com.dratavex.cloudsave;

/**
 * Empty resource placeholder class.
 */
public final class R {
    private R() {}
}
