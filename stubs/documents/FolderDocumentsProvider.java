/*
 * Stand-in for the device's document storage, a host part: a DocumentsProvider over the files on
 * disk, with what DocumentFile and ObjExporter use (tree Uris, new folders and files, writing). The
 * tests register it and answer the folder picker with a tree Uri of it. Document ids are absolute
 * paths.
 */
package documents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class FolderDocumentsProvider extends DocumentsProvider {

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "disk").add(Root.COLUMN_DOCUMENT_ID, "/")
                .add(Root.COLUMN_TITLE, "Disk")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, existing(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = existing(parentDocumentId).listFiles();
        for (File child : children != null ? children : new File[0]) {
            addRow(cursor, child);
        }
        return cursor;
    }

    /**
     * Device storage gives a new document a unique name such as "name (1)" when the name is taken,
     * but this stub throws FileNotFoundException for an existing folder or file.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existing(parentDocumentId);
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            File folder = new File(parent, displayName);
            if (!folder.mkdir()) {
                throw new FileNotFoundException("Cannot create " + folder);
            }
            return folder.getAbsolutePath();
        }
        // As device storage does, a name that does not end in its MIME type's extension gets it.
        String extension = "." + mimeType.substring(mimeType.indexOf('/') + 1);
        if (mimeType.contains("/") && !displayName.endsWith(extension)) {
            displayName += extension;
        }
        File file = new File(parent, displayName);
        try {
            if (!file.createNewFile()) {
                throw new FileNotFoundException(file + " exists already");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String parent = parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private static File existing(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        boolean folder = file.isDirectory();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR
                        : mimeType != null ? mimeType : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, folder ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE);
    }
}
