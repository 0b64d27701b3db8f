/*
 * Serves one folder as a documents provider for the plugin's pickers: a document id is a file name
 * in the folder, and that folder is the only root. Queries give only a display name, equal to the
 * id, and list no children. Open, rename and delete act on the file directly, throwing
 * FileNotFoundException when the file operation fails.
 */
package com.milavan.wavetablegen;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's storage: a documents provider over one folder, its files' names the
 * document ids, with display names, open, rename and delete.
 */
public class Storage extends DocumentsProvider {
  /**
   * Must match the authority in the host's provider info and in the document URIs it builds.
   */
  static final String AUTHORITY = "com.milavan.wavetablegen.storage";

  /** The folder the documents are in; set by the host. */
  File folder;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    MatrixCursor roots =
        new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
    roots.addRow(new Object[] {"root", ""});
    return roots;
  }

  @Override
  public Cursor queryDocument(String id, String[] projection) {
    MatrixCursor documents = new MatrixCursor(new String[] {Document.COLUMN_DISPLAY_NAME});
    // A document deleted on the device has no row.
    if (new File(folder, id).isFile()) documents.addRow(new Object[] {id});
    return documents;
  }

  @Override
  public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
    // Always empty; the pickers are answered by name, not by browsing.
    return new MatrixCursor(new String[] {Document.COLUMN_DISPLAY_NAME});
  }

  @Override
  public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    // parseMode turns a mode string such as r or rw into open flags for the named file.
    return ParcelFileDescriptor.open(new File(folder, id), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String renameDocument(String id, String name) throws FileNotFoundException {
    // The new name is returned as the new id, so a document stays its file's name; a rename the
    // filesystem refuses throws.
    if (!new File(folder, id).renameTo(new File(folder, name))) throw new FileNotFoundException(id);
    return name;
  }

  @Override
  public void deleteDocument(String id) throws FileNotFoundException {
    if (!new File(folder, id).delete()) throw new FileNotFoundException(id);
  }
}
