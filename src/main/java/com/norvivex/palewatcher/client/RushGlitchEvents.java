/*
 * Holds no members; the private constructor only blocks instantiation.
 */
package com.norvivex.palewatcher.client;

public final class RushGlitchEvents {
    private RushGlitchEvents() {
    }
}
