// Stand-in for the maker's flipper storage library: finds and creates folders and files below a
// DocumentFile folder.
package com.zenrotro.flipper;

import androidx.documentfile.provider.DocumentFile;

public class DeviceFileTree {

    private DeviceFileTree() {
    }

    /**
     * The sub-folder with this name, created when it is missing.
     */
    public static DocumentFile getDirectory(DocumentFile parent, String name) throws FlipperException {
        DocumentFile directory = parent.findFile(name);
        if (directory != null && directory.isDirectory()) {
            return directory;
        }
        directory = parent.createDirectory(name);
        if (directory == null) {
            throw new FlipperException("Cannot create the folder " + name);
        }
        return directory;
    }

    /**
     * The child of dir with this name, or null when there is none.
     */
    public static DocumentFile findFile(DocumentFile dir, String name, String mime) {
        return dir.findFile(name);
    }

    public static DocumentFile createFile(DocumentFile parent, String mime, String name) throws FlipperException {
        DocumentFile file = parent.createFile(mime, name);
        if (file == null) {
            throw new FlipperException("Cannot create the file " + name);
        }
        return file;
    }
}
