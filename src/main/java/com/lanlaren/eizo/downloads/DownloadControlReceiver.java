/*
 * Handles the Pause and Cancel notification actions: it checks the extras, then on a background
 * thread sends the native core a control_if_current command for the ticket. After a cancel that
 * returns a result, it schedules maintenance.
 */
package com.lanlaren.eizo.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class DownloadControlReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String ticket = intent.getStringExtra("ticket");
    String control = intent.getStringExtra("control");
    // The ticket must be present and at most 4096 characters, and any control other than pause or
    // cancel is ignored.
    if (ticket == null || ticket.length() > 4096 || (!"pause".equals(control) && !"cancel".equals(control)))
      return;
    // goAsync keeps the broadcast alive until finish runs in the finally block.
    PendingResult result = goAsync();
    String filesDir = context.getFilesDir().getAbsolutePath();
    new Thread(() -> {
      try {
        JSONObject inner = new JSONObject()
          .put("type", "control_if_current")
          .put("ticket", new JSONObject(ticket))
          .put("action", control);
        JSONObject response = new JSONObject(
          DownloadCore.dispatch(filesDir, new JSONObject().put("version", 1).put("command", inner).toString()));
        if ("cancel".equals(control) && response.optBoolean("ok") && !response.isNull("result"))
          DownloadMaintenance.schedule(context.getApplicationContext());
      } catch (Exception | LinkageError ignored) {
        // Control requests that fail are dropped.
      } finally {
        result.finish();
      }
    }, "eizo-download-control").start();
  }
}
