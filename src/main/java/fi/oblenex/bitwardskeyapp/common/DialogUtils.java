package fi.oblenex.bitwardskeyapp.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.wang.avi.R;

/**
 * Builds message dialogs that have a single close button.
 */
public class DialogUtils {

    /**
     * The title comes from app_name in com.wang.avi.R. All other resources come from the app's own
     * R.
     */
    public final static void showMessageDialog(final Context context, String msg, final DialogCallback callback) {
        showTitledDialog(context, context.getString(R.string.app_name), msg, callback);
    }

    public final static void showTitledDialog(final Context context, String title, String msg, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, fi.stanley.stanleyapp.R.style.AlertDialogStyle);
        builder.a(fi.stanley.stanleyapp.R.mipmap.app_icon);
        builder.b(title);
        builder.a(msg);
        builder.a(false);
        // The callback runs after the close button dismisses the dialog. A null callback means
        // dismiss only.
        builder.a(context.getString(fi.stanley.stanleyapp.R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });
        builder.a().show();
    }

    public interface DialogCallback {
        void onClosed();
    }
}
