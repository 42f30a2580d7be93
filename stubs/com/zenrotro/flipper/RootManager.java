// Stand-in for the maker's flipper storage library: keeps the storage roots the user granted,
// name -> tree URI string, in a preferences file of its own, and asks for new ones.
package com.zenrotro.flipper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;
import java.util.Map;

public class RootManager {
    private static final String PREFS_NAME = "storage_roots";

    private final SharedPreferences preferences;

    public RootManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The root saved under this name, or null when none was saved.
     */
    public Root getRoot(String name) {
        String uri = preferences.getString(name, null);
        if (uri == null) {
            return null;
        }
        return new Root(name, Uri.parse(uri));
    }

    /**
     * The folder picker for a new root, or null when no activity can show it.
     */
    public Intent getRootRequestIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Keeps the folder the picker returned: a content URI gets a persistable read and write
     * permission, and the URI is stored under the name.
     */
    public void saveRoot(Activity activity, String name, Intent resultData) {
        Uri uri = resultData.getData();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        preferences.edit().putString(name, uri.toString()).apply();
    }

    /**
     * The saved root that holds the URI, or null: for file: URIs the root's path is a prefix of
     * the URI's path, for content URIs the authority is the same and the document id starts with
     * the tree's id.
     */
    public Root getRootForUri(Context context, Uri uri) {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            Root root = new Root(entry.getKey(), Uri.parse((String) entry.getValue()));
            Uri rootUri = root.getUri();
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                if (ContentResolver.SCHEME_FILE.equals(rootUri.getScheme()) && uri.getPath() != null
                        && rootUri.getPath() != null && uri.getPath().startsWith(rootUri.getPath())) {
                    return root;
                }
            } else if (uri.getAuthority() != null && uri.getAuthority().equals(rootUri.getAuthority())) {
                String treeId = documentId(rootUri);
                String id = documentId(uri);
                if (treeId != null && id != null && id.startsWith(treeId)) {
                    return root;
                }
            }
        }
        return null;
    }

    // The document id in a tree URI (tree/<id>[/document/<id>]) or a document URI (document/<id>).
    private static String documentId(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (paths.size() >= 4 && "tree".equals(paths.get(0)) && "document".equals(paths.get(2))) {
            return paths.get(3);
        }
        if (paths.size() >= 2 && ("tree".equals(paths.get(0)) || "document".equals(paths.get(0)))) {
            return paths.get(1);
        }
        return null;
    }
}
