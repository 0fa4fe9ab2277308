/*
 * Captures an installed package's name, public source path and label, and moves them through two
 * formats. The stream form writes three UTF strings in the order name, path, label, and the
 * DataInputStream constructor reads them back in that same order. The Parcel form puts an int
 * before each field, 0 for null or 1 followed by the string, so null fields come back as null.
 */
package com.belsanor.backup.entity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AppInfo implements Parcelable {

    private final String packageName;
    private final String sourceDir;
    private String label;

    public AppInfo(PackageInfo packageInfo, PackageManager packageManager) {
        packageName = packageInfo.packageName;
        sourceDir = packageInfo.applicationInfo.publicSourceDir;
        CharSequence appName = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        // The label stays null when the package manager returns no label.
        if (appName != null) {
            label = appName.toString();
        }
    }

    public AppInfo(DataInputStream dis) throws IOException {
        packageName = dis.readUTF();
        sourceDir = dis.readUTF();
        label = dis.readUTF();
    }

    public AppInfo(Parcel p) {
        // Each flag and string is read in the order writeToParcel wrote them; changing one side
        // without the other shifts every later field.
        packageName = p.readInt() == 0 ? null : p.readString();
        sourceDir = p.readInt() == 0 ? null : p.readString();
        label = p.readInt() == 0 ? null : p.readString();
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getLabel() {
        return label;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(packageName);
        out.writeUTF(sourceDir);
        out.writeUTF(label);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        if (packageName == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            p.writeString(packageName);
        }

        if (sourceDir == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            p.writeString(sourceDir);
        }

        if (label == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            p.writeString(label);
        }

    }

    /**
     * Parcelable looks up this public static field named CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator CREATOR = new AppInfoCreator();
}
