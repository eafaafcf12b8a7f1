/*
 * Stand-in for the Razorpay checkout SDK's static helpers (obfuscated name s): the UPI apps installed on the
 * device, those that handle upi://pay links, each with its label and icon.
 */
package com.razorpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class s {
  public static void j(Context context, y0 callback) {
    PackageManager pm = context.getPackageManager();
    List<i_2> apps = new ArrayList<>();
    for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)) {
      apps.add(new i_2(String.valueOf(info.loadLabel(pm)), png(info.loadIcon(pm)), info.activityInfo.packageName));
    }
    callback.a(apps);
  }

  private static String png(Drawable icon) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    icon.draw(canvas);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }
}
