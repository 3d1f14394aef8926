// Stand-in for the beacon library's org.altbeacon.beacon.Beacon (part of the beacon stand-in, see BeaconManager): a beacon
// seen in a scan, with its identifiers, signal strength and calibrated transmit power. Made by a BeaconParser.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon implements Parcelable {
    protected List<Identifier> mIdentifiers = new ArrayList<>(3);
    protected List<Long> mDataFields = new ArrayList<>();
    protected int mTxPower;
    protected int mRssi;
    protected Double mDistance;
    protected int mBeaconTypeCode;
    protected int mManufacturer;
    protected String mBluetoothAddress;

    protected Beacon() {
    }

    protected Beacon(Parcel in) {
        int identifiers = in.readInt();
        for (int i = 0; i < identifiers; i++) {
            mIdentifiers.add(Identifier.parse(in.readString()));
        }
        int dataFields = in.readInt();
        for (int i = 0; i < dataFields; i++) {
            mDataFields.add(in.readLong());
        }
        mTxPower = in.readInt();
        mRssi = in.readInt();
        mDistance = in.readInt() != 0 ? in.readDouble() : null;
        mBeaconTypeCode = in.readInt();
        mManufacturer = in.readInt();
        mBluetoothAddress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mIdentifiers.size());
        for (Identifier identifier : mIdentifiers) {
            out.writeString(identifier.toString());
        }
        out.writeInt(mDataFields.size());
        for (Long dataField : mDataFields) {
            out.writeLong(dataField);
        }
        out.writeInt(mTxPower);
        out.writeInt(mRssi);
        out.writeInt(mDistance != null ? 1 : 0);
        if (mDistance != null) {
            out.writeDouble(mDistance);
        }
        out.writeInt(mBeaconTypeCode);
        out.writeInt(mManufacturer);
        out.writeString(mBluetoothAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Identifier getIdentifier(int i) {
        return mIdentifiers.get(i);
    }

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(mIdentifiers);
    }

    public Identifier getId1() {
        return mIdentifiers.get(0);
    }

    public Identifier getId2() {
        return mIdentifiers.get(1);
    }

    public Identifier getId3() {
        return mIdentifiers.get(2);
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    /** Estimated distance in metres from the signal strength and the calibrated power at 1 m. */
    public double getDistance() {
        if (mDistance == null) {
            if (mRssi == 0 || mTxPower == 0) {
                mDistance = -1.0;
            } else {
                // This stub always applies one fixed curve to the raw RSSI. The library asks a
                // settable distance calculator (giving -1 when none is set) and prefers a
                // running-average RSSI. For example, rssi -70 and txPower -59 give ratio 70/59 ≈
                // 1.186, so 0.89976 × 1.186^7.7095 + 0.111 ≈ 3.47 m.
                double ratio = mRssi * 1.0 / mTxPower;
                mDistance = ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
            }
        }
        return mDistance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && mIdentifiers.equals(((Beacon) o).mIdentifiers);
    }

    @Override
    public int hashCode() {
        return mIdentifiers.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            sb.append(i > 0 ? " " : "").append("id").append(i + 1).append(": ").append(mIdentifiers.get(i));
        }
        return sb.append(" rssi: ").append(mRssi).append(" txPower: ").append(mTxPower).toString();
    }
}
