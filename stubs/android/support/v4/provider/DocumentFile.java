// Stand-in for android.support.v4.provider.DocumentFile (later support-v4, not in r7): a document of a
// tree that the user granted through the Storage Access Framework (the real one's TreeDocumentFile),
// on top of the framework's DocumentsContract.
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * Only tree documents: fromFile, fromSingleUri, getParentFile, isFile, length and lastModified of
 * the real class are absent, so a child here has no parent.
 */
public class DocumentFile {
    private final Context mContext;
    private Uri mUri;

    private DocumentFile(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri() {
        return mUri;
    }

    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public boolean exists() {
        return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        return create(mimeType, displayName);
    }

    public DocumentFile createDirectory(String displayName) {
        return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    public DocumentFile[] listFiles() {
        ArrayList<DocumentFile> result = new ArrayList<DocumentFile>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(mUri, DocumentsContract.getDocumentId(mUri));
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(children,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (c != null && c.moveToNext()) {
                result.add(new DocumentFile(mContext, DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0))));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result.toArray(new DocumentFile[result.size()]);
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean renameTo(String displayName) {
        try {
            Uri result = DocumentsContract.renameDocument(mContext.getContentResolver(), mUri, displayName);
            if (result != null) {
                mUri = result;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private DocumentFile create(String mimeType, String displayName) {
        try {
            Uri result = DocumentsContract.createDocument(mContext.getContentResolver(), mUri, mimeType, displayName);
            return result != null ? new DocumentFile(mContext, result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String queryString(String column) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(mUri, new String[] {column}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
