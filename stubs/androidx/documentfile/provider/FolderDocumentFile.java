// Part of the flipper stand-in: a folder of this machine used as a storage root, and the folders
// below it. androidx's RawDocumentFile appends the MIME type's extension to a new file's name
// (notes.txt became notes.txt.txt); this keeps the given name, as a document provider does. It
// sits in androidx's package because RawDocumentFile can only be extended from there.
package androidx.documentfile.provider;

import java.io.File;
import java.io.IOException;

public class FolderDocumentFile extends RawDocumentFile {
    private final File folder;

    public FolderDocumentFile(DocumentFile parent, File folder) {
        super(parent, folder);
        this.folder = folder;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        File target = new File(folder, displayName);
        try {
            target.createNewFile();
            return new FolderDocumentFile(this, target);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        return super.createDirectory(displayName) == null ? null : new FolderDocumentFile(this, new File(folder, displayName));
    }

    @Override
    public DocumentFile[] listFiles() {
        // Unlike RawDocumentFile, whose children are plain RawDocumentFile objects, each child
        // here is a FolderDocumentFile, so files created below it also keep their names.
        File[] files = folder.listFiles();
        DocumentFile[] documents = new DocumentFile[files == null ? 0 : files.length];
        for (int i = 0; i < documents.length; i++) {
            documents[i] = new FolderDocumentFile(this, files[i]);
        }
        return documents;
    }
}
