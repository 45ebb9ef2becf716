/*
 * Shows terms-of-service text in a full-screen, focusable popup. showTerms parses a JSON string
 * and fills three text views of the given view from its "content", "publishedDate" and
 * "publishedVersion" fields. The popup is kept in a static field, so dismissPopup can close it
 * from elsewhere.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

import org.json.JSONObject;

class TermsPopupHandler {

    private static PopupWindow popupWindow;

    TermsPopupHandler(Context context) {
        // Empty constructor
    }

    /**
     * Closes the popup created by the most recent showTerms call.
     */
    static void dismissPopup() {
        popupWindow.dismiss();
    }

    void showTerms(View view, String content) {

        try {
            // The popup is shown before the JSON is parsed. If parsing fails, it stays open with
            // the layout's own text, and the error is only logged.
            popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setContentView(view);
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

            JSONObject termsObject = new JSONObject(content);

            TextView textViewContent = view.findViewById(R.id.tos_details_text);
            textViewContent.setText(termsObject.getString("content"));

            TextView textViewDate = view.findViewById(R.id.tos_date);
            textViewDate.setText("Date: " + termsObject.getString("publishedDate"));
            TextView textViewVersion = view.findViewById(R.id.tos_version);
            textViewVersion.setText("Version: " + termsObject.getString("publishedVersion"));
        } catch (Exception ex) {
            AppUtil.log("PopupWindowHandler", ex.getMessage(), ex);
        }
    }
}
