// Stand-in for the beacon library's org.altbeacon.beacon.BeaconParser (part of the beacon stand-in, see BeaconManager):
// reads beacons out of BLE advertisements by a layout of comma-separated terms, byte offsets counted from the start of
// the manufacturer-specific data (its 2-byte company id first):
//   m:2-3=0215  the bytes that must match (hex)     i:4-19  an identifier (suffix l: little endian)
//   p:24-24     the calibrated power at 1 m (signed)  d:25-25  a data field (suffix l: little endian)
// e.g. "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" for iBeacons. Subclasses make their own Beacon subclass by overriding
// fromScanData(byte[], int, BluetoothDevice, long) and handing a new instance to the protected fromScanData.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeaconParser {
    /**
     * Only m, i, d and p terms are accepted here, and a p term takes no trailing power correction.
     * A layout with s: or x: terms, as Eddystone layouts use, therefore throws
     * BeaconLayoutException in this stub, unlike the library, which accepts them.
     */
    private static final Pattern TERM = Pattern.compile("([midp]):(\\d+)-(\\d+)(l?)(?:=([0-9a-fA-F]+))?");
    private static final int MANUFACTURER_DATA = 0xff;

    private int matchStart = -1;
    private int matchEnd;
    private byte[] matchBytes;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private final List<int[]> dataRanges = new ArrayList<>();
    private int powerStart = -1;
    private int powerEnd;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        identifierRanges.clear();
        dataRanges.clear();
        matchStart = -1;
        powerStart = -1;
        for (String term : beaconLayout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new BeaconLayoutException("Cannot parse beacon layout term: " + term);
            }
            int start = Integer.parseInt(m.group(2));
            int end = Integer.parseInt(m.group(3));
            int littleEndian = m.group(4).isEmpty() ? 0 : 1;
            switch (m.group(1)) {
                case "m":
                    if (m.group(5) == null || m.group(5).length() != 2 * (end - start + 1)) {
                        throw new BeaconLayoutException("Cannot parse matching bytes of term: " + term);
                    }
                    matchStart = start;
                    matchEnd = end;
                    matchBytes = new byte[end - start + 1];
                    for (int i = 0; i < matchBytes.length; i++) {
                        matchBytes[i] = (byte) Integer.parseInt(m.group(5).substring(2 * i, 2 * i + 2), 16);
                    }
                    break;
                case "i":
                    identifierRanges.add(new int[]{start, end, littleEndian});
                    break;
                case "d":
                    dataRanges.add(new int[]{start, end, littleEndian});
                    break;
                default:
                    powerStart = start;
                    powerEnd = end;
                    break;
            }
        }
        if (matchStart < 0) {
            throw new BeaconLayoutException("You must supply a matching beacon type expression with a prefix of 'm:'");
        }
        return this;
    }

    /** The beacon in a scan record (the advertisement's AD structures), or null if it holds none of this layout. */
    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device, long timestampMs) {
        return fromScanData(scanData, rssi, device, timestampMs, new Beacon());
    }

    protected Beacon fromScanData(byte[] bytesToProcess, int rssi, BluetoothDevice device, long timestampMs, Beacon beacon) {
        if (matchBytes == null) {
            return null;
        }
        int i = 0;
        while (i < bytesToProcess.length) {
            int length = bytesToProcess[i] & 0xff;
            if (length == 0 || i + length >= bytesToProcess.length) {
                break;
            }
            int type = bytesToProcess[i + 1] & 0xff;
            int offset = i + 2;
            int dataLength = length - 1;
            // Only AD structures of type 0xff (manufacturer-specific data) are read. The library
            // also parses service data advertisements for service-UUID layouts, but such beacons
            // always give null here.
            if (type == MANUFACTURER_DATA && matches(bytesToProcess, offset, dataLength)) {
                for (int[] range : identifierRanges) {
                    beacon.mIdentifiers.add(Identifier.fromBytes(bytesToProcess, offset + range[0], offset + range[1] + 1, range[2] == 1));
                }
                for (int[] range : dataRanges) {
                    beacon.mDataFields.add(readLong(bytesToProcess, offset + range[0], offset + range[1], range[2] == 1));
                }
                if (powerStart >= 0) {
                    beacon.mTxPower = (byte) readLong(bytesToProcess, offset + powerStart, offset + powerEnd, false);
                }
                beacon.mRssi = rssi;
                beacon.mBeaconTypeCode = (int) readLong(bytesToProcess, offset + matchStart, offset + matchEnd, false);
                beacon.mManufacturer = (int) readLong(bytesToProcess, offset, offset + 1, true);
                beacon.mBluetoothAddress = device != null ? device.getAddress() : null;
                return beacon;
            }
            i += length + 1;
        }
        return null;
    }

    private boolean matches(byte[] bytes, int offset, int dataLength) {
        int needed = Math.max(matchEnd, powerStart >= 0 ? powerEnd : 0);
        for (int[] range : identifierRanges) {
            needed = Math.max(needed, range[1]);
        }
        for (int[] range : dataRanges) {
            needed = Math.max(needed, range[1]);
        }
        if (needed >= dataLength) {
            return false;
        }
        for (int i = 0; i < matchBytes.length; i++) {
            if (bytes[offset + matchStart + i] != matchBytes[i]) {
                return false;
            }
        }
        return true;
    }

    private static long readLong(byte[] bytes, int start, int end, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i <= end - start; i++) {
            int index = littleEndian ? end - i : start + i;
            value = (value << 8) | (bytes[index] & 0xff);
        }
        return value;
    }

    public static class BeaconLayoutException extends RuntimeException {
        public BeaconLayoutException(String message) {
            super(message);
        }
    }
}
