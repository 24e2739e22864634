/*
 * Builds a 12-character random id from a 64-symbol alphabet, drawing a new SecureRandom for each
 * character.
 */
package com.renrino.jukebox.util;

import java.security.SecureRandom;

/**
 * Creates random session ids.
 */
public class SessionUtil {

    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    public static String createJSessionId() {
        String jsId = "";
        // Each draw gives an index from 0 to 63, one per symbol. Twelve draws give 64^12 = 2^72
        // possible ids.
        for (int i = 0; i < 12; i++) {
            int iRand = getRandomNumber();
            String charAt = CHARACTERS.substring(iRand, iRand + 1);
            jsId = jsId + charAt;
        }
        return jsId;
    }

    private static int getRandomNumber() {
        return new SecureRandom().nextInt(CHARACTERS.length());
    }


}
