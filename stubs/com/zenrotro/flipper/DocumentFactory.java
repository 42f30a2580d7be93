// Stand-in for the maker's flipper storage library: turns a URI into a DocumentFile, inside a
// storage root when one is given.
package com.zenrotro.flipper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class DocumentFactory {

    private DocumentFactory() {
    }

    public static DocumentFile fromUri(Context context, Uri uri, Root root) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        if (root == null) {
            return DocumentFile.fromSingleUri(context, uri);
        }
        return DocumentFile.fromTreeUri(context, uri);
    }
}
