/*
 * Holds one outgoing transfer (file description, target, text message, creation time, and
 * encrypted and sent flags) and carries it between Android components as a Parcelable. The default
 * constructor gives every field a non-null empty value and stamps the current time. The Parcel
 * constructor restores the fields in exactly the order writeToParcel emits them.
 */
package com.zenrotro.belnevia.core.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrotro.flipper.FileDescription;

public class TransferRequest implements Parcelable
{
    private String message;
    private long timestamp;
    private FileDescription file;
    private String target;
    private boolean encrypted;
    private boolean sent;

    public TransferRequest()
    {
        message = "";
        // The timestamp has no setter, so it changes only when an instance is rebuilt from a
        // Parcel.
        timestamp = System.currentTimeMillis();
        file = new FileDescription("", "*/*");
        target = "";
        encrypted = false;
        sent = false;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTarget()
    {
        return target;
    }

    public FileDescription getFile()
    {
        return file;
    }

    public boolean isSent()
    {
        return sent;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public void setSent(boolean sent)
    {
        this.sent = sent;
    }

    public void setFile(FileDescription file)
    {
        this.file = file;
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the read order in the Parcel constructor field for
        // field. Adding a field means adding it at the same position in both places.
        dest.writeParcelable(file, flags);
        dest.writeString(target);
        dest.writeString(message);
        dest.writeLong(timestamp);
        // Each boolean travels as one byte; on reading, any nonzero byte becomes true.
        dest.writeByte(encrypted ? (byte) 1 : (byte) 0);
        dest.writeByte(sent ? (byte) 1 : (byte) 0);
    }

    /**
     * Reached through CREATOR when Android rebuilds an instance from a Parcel.
     */
    protected TransferRequest(Parcel in)
    {
        file = in.readParcelable(FileDescription.class.getClassLoader());
        target = in.readString();
        message = in.readString();
        timestamp = in.readLong();
        encrypted = in.readByte() != 0;
        sent = in.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild single
     * instances and to allocate arrays of them.
     */
    public static final Creator<TransferRequest> CREATOR = new Creator<TransferRequest>()
    {
        @Override
        public TransferRequest createFromParcel(Parcel in)
        {
            return new TransferRequest(in);
        }

        @Override
        public TransferRequest[] newArray(int size)
        {
            return new TransferRequest[size];
        }
    };
}
