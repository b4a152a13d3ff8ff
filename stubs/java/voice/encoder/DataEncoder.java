/*
 * STAND-IN for the unserved sound-wave Wi-Fi setup library "voice.encoder" (DataEncoder). Not the
 * real library's code format: a plain hexadecimal form with a checksum, which the stand-in
 * VoicePlayer turns into tones.
 */
package voice.encoder;

import java.nio.charset.StandardCharsets;

/**
 * Turns a text into the symbol string a {@link VoicePlayer} sends: the text's UTF-8 bytes as
 * lower-case hexadecimal digits, two per byte, followed by two more digits of a CRC-8 (polynomial
 * 0x07, start 0) over those bytes, so that a listener can check what it heard. "ab" gives
 * "6162" plus its checksum.
 */
public class DataEncoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encodeString(String s) {
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2 + 2);
        int crc = 0;
        for (byte b : bytes) {
            appendHex(out, b & 0xFF);
            crc = crc8(crc, b & 0xFF);
        }
        appendHex(out, crc);
        return out.toString();
    }

    private static void appendHex(StringBuilder out, int value) {
        out.append(HEX[(value >> 4) & 0x0F]).append(HEX[value & 0x0F]);
    }

    private static int crc8(int crc, int value) {
        crc ^= value;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }
}
