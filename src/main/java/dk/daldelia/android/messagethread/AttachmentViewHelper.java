package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.messagethread.model.FileRef;

/**
 * Rows showing an attachment: its icon and name, and for a file about to be sent a remove button.
 */
public class AttachmentViewHelper {

    /**
     * Adds a row for a file to be sent. Name and remove button are tagged with the file's Uri.
     */
    public static void addAttachmentView(Activity activity, ViewGroup parent, FileRef fileRef,
                                         View.OnClickListener openListener, View.OnClickListener removeListener) {
        final ViewGroup row = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.messagethread_attachment_item, parent, false);
        final TextView fileName = (TextView) row.findViewById(R.id.fileName);
        fileName.setText(fileRef.getFileName());
        fileName.setTag(fileRef.getFileUri());
        fileName.setOnClickListener(openListener);
        final View remove = row.findViewById(R.id.removeAttachment);
        remove.setVisibility(View.VISIBLE);
        remove.setTag(fileRef.getFileUri());
        remove.setOnClickListener(removeListener);
        parent.addView(row);
    }

    /**
     * A row, not yet added, for an attachment of a received message.
     */
    public static ViewGroup createShowAttachmentViewGroup(Activity activity, LinearLayout parent) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.messagethread_attachment_item, parent, false);
    }
}
