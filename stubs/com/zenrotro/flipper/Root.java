// Stand-in for the maker's flipper storage library: a storage root, that is a folder the user
// granted once, kept as a name and a tree URI (or a file: URI for a folder of this machine).
package com.zenrotro.flipper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.FolderDocumentFile;

import java.io.File;

public class Root {
    private final String name;
    private final Uri uri;

    Root(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    Uri getUri() {
        return uri;
    }

    /**
     * The root folder: a file: URI gives a folder of this machine, any other URI a document tree.
     */
    public DocumentFile getDocumentFile(Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FolderDocumentFile(null, new File(uri.getPath()));
        }
        return DocumentFile.fromTreeUri(context, uri);
    }

    /**
     * True when the root folder still exists and can be written.
     */
    public boolean isAccessible(Context context) {
        DocumentFile document = getDocumentFile(context);
        return document != null && document.exists() && document.canWrite();
    }
}
