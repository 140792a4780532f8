/*
 * Keeps one shared loading dialog in a static field. Showing builds a transparent, untitled,
 * non-cancelable dialog from the activity's loading layout unless one is already up; retitling and
 * hiding act only while it is showing.
 */
package tv.rentefen.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import net.melvono.konolab.appaandroid.R;

public class Dialog {
    /**
     * Holds the last dialog created, even after dismissal, until the next show replaces it.
     */
    static android.app.Dialog loading;


    public static void showLoadingDialog(Activity activity) {
        if (loading == null || !loading.isShowing()) {
            loading = new android.app.Dialog(activity);
            loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
            loading.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            loading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loading.setContentView(activity.getLayoutInflater().inflate(R.layout.loading, null));
            loading.setCancelable(false);
            loading.show();
        }
    }

    public static void changeMessage(String message) {
        if (loading != null && loading.isShowing()) {
            loading.setTitle(message);
        }
    }

    public static void hideLoadingDialog() {
        if (loading != null && loading.isShowing()) {
            try {
                // Any exception from dismiss is ignored, so hiding never throws to the caller.
                loading.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
