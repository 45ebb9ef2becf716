/*
 * Shows simple alert dialogs with the app icon, a title, a message and a single Close button.
 * showMessageDialog uses the app name as the title and delegates to showTitledDialog. An optional
 * callback lets the caller react once the user closes the dialog.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import fi.stanley.stanleyapp.R;

public class DialogUtils {

    /**
     * The title comes from app_name in the app's own R, like every other resource used here.
     */
    public final static void showMessageDialog(final Context context, String msg, final DialogCallback callback) {
        showTitledDialog(context, context.getString(R.string.app_name), msg, callback);
    }

    /**
     * The dialog can be closed only through its Close button, and only then does the callback run,
     * after the dismiss.
     */
    public final static void showTitledDialog(final Context context, String title, String msg, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, fi.stanley.stanleyapp.R.style.AlertDialogStyle);
        builder.setIcon(fi.stanley.stanleyapp.R.mipmap.app_icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        // With cancel disabled, back presses and touches outside do not close the dialog, so the
        // callback is not skipped that way.
        builder.setCancelable(false);
        builder.setNegativeButton(context.getString(fi.stanley.stanleyapp.R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // A null callback is allowed, and in that case closing just dismisses the dialog.
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });
        builder.create().show();
    }

    public interface DialogCallback {
        void onClosed();
    }
}
