// Stands in for com.google.android.gms.maps.GoogleMapOptions (play-services-maps), whose library
// needs the device's Google Play services app, which this host lacks. Carries the initial camera
// into MapView and SupportMapFragment (through the fragment's arguments, hence Parcelable).
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

/** The settings a map starts with. */
public final class GoogleMapOptions implements Parcelable {
    private CameraPosition camera;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(camera == null ? 0 : 1);
        if (camera != null) camera.writeToParcel(dest, flags);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            if (in.readInt() != 0) options.camera(CameraPosition.CREATOR.createFromParcel(in));
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
