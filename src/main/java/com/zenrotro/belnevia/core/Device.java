package com.zenrotro.belnevia.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// Represents a remote computer with the information needed to wake it and send it data
public class Device implements Parcelable, Comparable<Device> {

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
    private String name;
    private String ip;
    private String mac;
    private String wolPassword;
    private int wolPort;
    private String apiKey;
    private String remoteName;
    private String btAddress;
    private int position;

    public Device() {
        name = "";
        ip = "";
        mac = "";
        wolPort = 9;
        wolPassword = "";
        apiKey = "";
        remoteName = "";
        btAddress = "";
        position = -1;
    }

    protected Device(Parcel in) {
        name = in.readString();
        ip = in.readString();
        mac = in.readString();
        wolPort = in.readInt();
        wolPassword = in.readString();
        apiKey = in.readString();
        remoteName = in.readString();
        btAddress = in.readString();
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeString(mac);
        dest.writeInt(wolPort);
        dest.writeString(wolPassword);
        dest.writeString(apiKey);
        dest.writeString(remoteName);
        dest.writeString(btAddress);
        dest.writeInt(position);
    }

    @Override
    public int compareTo(Device compareDevice) {
        int comparePosition = compareDevice.position;

        if (position > comparePosition) {
            return 1;
        } else if (position < comparePosition) {
            return -1;
        }

        return 0;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getWolPassword() {
        return wolPassword;
    }

    public int getWolPort() {
        return wolPort;
    }

    public String getRemoteName() {
        // Falls back to the device name when no remote name is set
        return TextUtils.isEmpty(remoteName) ? name : remoteName;
    }

    public int getPosition() {
        return position;
    }

    public void load(String data, int version) {
        // Loads the information from a serialized object
        String[] infos = data.split("\u0007", -1);
        if (infos.length != 5 && version <= 46) {
            throw new IllegalArgumentException("Malformed file");
        }
        if (infos.length != 8 && version > 46 && version <= 56) {
            throw new IllegalArgumentException("Malformed file");
        }
        if (infos.length != 9 && version > 56) {
            throw new IllegalArgumentException("Malformed file");
        }
        try {
            int curIndex = 0;
            name = infos[curIndex++];
            ip = infos[curIndex++];
            mac = infos[curIndex++];
            wolPort = Integer.parseInt(infos[curIndex++]);
            wolPassword = infos[curIndex++];
            if (version > 46) {
                remoteName = infos[curIndex++];
                apiKey = infos[curIndex++];
                btAddress = infos[curIndex++];
            }
            if (version > 56) {
                position = Integer.parseInt(infos[curIndex]);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public String serialize() {
        // Returns a serialized version of the object
        List<String> infos = new ArrayList<>();
        infos.add(name);
        infos.add(ip);
        infos.add(mac);
        infos.add("" + wolPort);
        infos.add(wolPassword);
        infos.add(remoteName);
        infos.add(apiKey);
        infos.add(btAddress);
        infos.add("" + position);
        return TextUtils.join("\u0007", infos);
    }

    public void setApiKey(String key) {
        if (key != null) {
            apiKey = key;
        }
    }

    public void setBtAddress(String address) {
        // Sets a valid bluetooth address
        if (TextUtils.isEmpty(address) || !address.equals("zz:zz:zz:zz:zz:zz") && !address.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            return;
        }

        btAddress = address;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String address) {
        // Sets a valid hardware address
        if (TextUtils.isEmpty(address) || !address.equals("zz:zz:zz:zz:zz:zz") && !address.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            return;
        }

        mac = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWolPassword(String password) {
        // Sets a valid WOL password
        if (TextUtils.isEmpty(password) || !password.equals("zz:zz:zz:zz:zz:zz") && !password.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            return;
        }

        wolPassword = password;
    }

    public void setWolPort(int port) {
        wolPort = port;
    }

    public void setRemoteName(String name) {
        if (name != null) {
            remoteName = name;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void setPosition(int pos) {
        if (pos >= 0) {
            position = pos;
        }
    }
}
