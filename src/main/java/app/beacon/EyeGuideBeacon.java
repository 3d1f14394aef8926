/*
 * Beacon subclass that exposes the library's three identifiers as a UUID string, a major int and a
 * minor int, which BeaconScanner uses for rule lookup and keys. Its CREATOR rebuilds instances
 * from a Parcel through Beacon's own constructor while keeping this subclass type.
 */
package app.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;

public final class EyeGuideBeacon extends Beacon {

    protected EyeGuideBeacon() {
    }

    public int describeContents() {
        return 0;
    }

    public int getMajor() {
        // Reads the second identifier as an int. The third identifier gives the minor value in the
        // same way.
        return this.getId2()
                .toInt();
    }

    public int getMinor() {
        return this.getId3()
                .toInt();
    }

    public String getUuid() {
        return this.getId1()
                .toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected EyeGuideBeacon(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EyeGuideBeacon> CREATOR = new Parcelable.Creator() {
        public EyeGuideBeacon createFromParcel(Parcel in) {
            return new EyeGuideBeacon(in);
        }

        public EyeGuideBeacon[] newArray(int size) {
            return new EyeGuideBeacon[size];
        }
    };
}
