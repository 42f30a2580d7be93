// Stand-in for the maker's flipper storage library: the name, MIME type and URI of one file,
// as a Parcelable so that it can travel inside a TransferRequest.
package com.zenrotro.flipper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Locale;

public class FileDescription implements Parcelable {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final String name;
    private final String mimeType;
    private final Uri uri;

    public FileDescription(File file) {
        name = file.getName();
        mimeType = null;
        uri = Uri.fromFile(file);
    }

    public FileDescription(String name, String mime) {
        this.name = name;
        mimeType = mime;
        uri = null;
    }

    /**
     * Name and type come from the content resolver; where it has no name, the last segment of
     * the URI is the name.
     */
    public FileDescription(Context context, Uri uri) {
        String displayName = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
        }
        name = displayName != null ? displayName : uri.getLastPathSegment();
        mimeType = context.getContentResolver().getType(uri);
        this.uri = uri;
    }

    /**
     * @throws IllegalArgumentException when the document has no name or is a folder.
     */
    public FileDescription(DocumentFile file) {
        if (file.getName() == null || file.isDirectory()) {
            throw new IllegalArgumentException("Cannot describe " + file.getUri());
        }
        name = file.getName();
        mimeType = file.getType();
        uri = file.getUri();
    }

    protected FileDescription(Parcel in) {
        name = in.readString();
        mimeType = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    /**
     * The given type, else the one of the name's extension, else application/octet-stream.
     */
    public String getMimeType() {
        if (mimeType != null) {
            return mimeType;
        }
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<FileDescription> CREATOR = new Creator<FileDescription>() {
        @Override
        public FileDescription createFromParcel(Parcel in) {
            return new FileDescription(in);
        }

        @Override
        public FileDescription[] newArray(int size) {
            return new FileDescription[size];
        }
    };
}
