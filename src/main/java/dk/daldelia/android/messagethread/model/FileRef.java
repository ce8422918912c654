/*
 * Describes one attachment: a server document id and a file name taken from JSON, plus a local
 * size and Uri that Jackson skips. The content type is either set directly or worked out on first
 * request from the file name's extension, then kept.
 */
package dk.daldelia.android.messagethread.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

import org.springframework.util.StringUtils;

public class FileRef implements RestApiModel{

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String documentId;
    private String contentType;
    @JsonIgnore
    private int fileSize;
    @JsonIgnore
    private Uri fileUri;

    /**
     * Ignored on the getter but exposed on the setter, so a file name is read from incoming JSON
     * but not written when this object is sent.
     */
    @JsonIgnore
    public String getFileName() {
        return fileName;
    }

    @JsonProperty
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    @JsonIgnore
    public String getContentType() {
        // With no type set, the type comes from the extension: for "report.pdf" the platform MIME
        // table is asked for "pdf". A found type is stored, so later calls skip the lookup. A null
        // name, a name without a dot or an unknown extension leaves null, and the lookup runs
        // again on the next call.
        if(contentType != null) {
            return contentType;
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = StringUtils.getFilenameExtension(fileName);
        if(extension != null) {
            contentType= mime.getMimeTypeFromExtension(extension);
        }
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
