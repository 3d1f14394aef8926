// Stand-in for the beacon library's org.altbeacon.beacon.Identifier (part of the beacon stand-in, see BeaconManager): one
// identifier of a beacon (a UUID, a 2-byte number or other bytes).
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.UUID;

public class Identifier {
    private final byte[] value;

    protected Identifier(byte[] value) {
        this.value = value;
    }

    /** Parses "0x" hex, a UUID (with or without dashes) or a decimal number 0..65535. */
    public static Identifier parse(String stringValue) {
        String s = stringValue.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return new Identifier(hexToBytes(s.substring(2)));
        }
        String hex = s.replace("-", "");
        if (hex.length() == 32 && hex.matches("[0-9a-fA-F]+")) {
            return new Identifier(hexToBytes(hex));
        }
        if (s.matches("[0-9]+")) {
            int value = Integer.parseInt(s);
            if (value > 65535) {
                throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535.");
            }
            return fromInt(value);
        }
        throw new IllegalArgumentException("Unable to parse Identifier: " + stringValue);
    }

    public static Identifier fromInt(int intValue) {
        // There is no range check here, so a value outside 0..65535 keeps only its low 16 bits:
        // 70000 (0x11170) becomes 0x1170, read back as 4464. The library's fromInt throws
        // IllegalArgumentException instead.
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    public static Identifier fromUuid(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            bytes[8 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return new Identifier(bytes);
    }

    /** The bytes from start (inclusive) to end (exclusive), reversed if littleEndian. */
    public static Identifier fromBytes(byte[] bytes, int start, int end, boolean littleEndian) {
        // An end past the array pads the copy with zero bytes here (Arrays.copyOfRange): 4 bytes
        // with start 2 and end 6 give 4 bytes, the last two zero. The library throws
        // ArrayIndexOutOfBoundsException for that end.
        byte[] value = Arrays.copyOfRange(bytes, start, end);
        if (littleEndian) {
            for (int i = 0; i < value.length / 2; i++) {
                byte b = value[i];
                value[i] = value[value.length - 1 - i];
                value[value.length - 1 - i] = b;
            }
        }
        return new Identifier(value);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** A 2-byte identifier as a decimal number, a 16-byte one as a UUID, others as "0x" hex. */
    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            String hex = toHexString().substring(2);
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
