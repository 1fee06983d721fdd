/*
 * Stand-in for the light stick's BeatSync SDK (its frame helper): turns a command frame into the hex text
 * that BeatSyncServiceManager.sendCommand takes.
 */
package com.prilenex.service.beatlight.manager;

public class BeatlightControlManager {
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
