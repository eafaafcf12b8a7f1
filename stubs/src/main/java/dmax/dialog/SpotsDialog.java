/* Stand-in for the spots progress dialog (dmax.dialog.SpotsDialog 1.x, not served): its Builder makes a plain
 * AlertDialog showing the message. */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SpotsDialog {
  public static class Builder {
    private Context context;
    private String message;
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener cancelListener;

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
      this.cancelListener = cancelListener;
      return this;
    }

    /**
     * A plain AlertDialog with just the message, unlike the library's dialog, which animates a row
     * of spots.
     */
    public AlertDialog build() {
      return new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable).setOnCancelListener(cancelListener).create();
    }
  }
}
