/*
 * Cold-restarts the app. ejecutar schedules the app's launch activity through AlarmManager after
 * the given delay in milliseconds, reports OK, waits that same delay on the calling thread and
 * then ends the process, so the alarm starts the app again from scratch. A missing context,
 * package manager or launch intent ends the call with an error instead.
 */
package cordova.plugin.restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class restart extends CordovaPlugin {

  public static final String TAG = "restart";

  protected Context applicationContext;
  protected SharedPreferences sharedPref;
  public static restart instance = null;
  protected CallbackContext currentContext;

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    if (action.equals("ejecutar")) {
      int time = data.getInt(0);
      applicationContext = this.cordova.getActivity().getApplicationContext();
      if (applicationContext != null) {
        PackageManager pm = applicationContext.getPackageManager();
        if (pm != null) {
          Intent startActivity = pm.getLaunchIntentForPackage(applicationContext.getPackageName());
          if (startActivity != null) {
            // FLAG_CANCEL_CURRENT with a fixed request code replaces any restart that is still
            // pending; Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent mPendingIntent = PendingIntent.getActivity(applicationContext, 223344, startActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake a sleeping device; the alarm is due at
            // about the moment the process exits.
            mgr.setExact(AlarmManager.RTC, System.currentTimeMillis() + time, mPendingIntent);
            Log.i(TAG, "Killing application for cold restart");
            // The reply is sent before the wait and exit, because nothing can be sent once
            // System.exit runs.
            callbackContext.success("OK");
            sleep(time, callbackContext);
            System.exit(0);
          } else {
            callbackContext.error("Unable to cold restart application: " + "StartActivity is null");
          }
        } else {
          callbackContext.error("Unable to cold restart application: " + "PackageManager is null");
        }
      } else {
        callbackContext.error("Unable to cold restart application: " + "Context is null");
      }
      return true;
    }
    return false;
  }

  /**
   * An interruption ends the wait early and is reported through success, after which the exit
   * still runs.
   */
  private static void sleep(int time, CallbackContext callbackContext) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      callbackContext.success(e.getMessage());
    }
  }
}
