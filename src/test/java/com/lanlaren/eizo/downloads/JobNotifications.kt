/*
 * A JobService shadow whose setNotification posts the notification through NotificationManager
 * under the given id. Tests can then read a job's notification from the shadow manager; the
 * parameters and policy are ignored.
 */
package com.lanlaren.eizo.downloads

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowJobService

/** Posts a job's notification as the system does; Robolectric's own shadow drops it. */
@Implements(JobService::class)
class JobNotifications : ShadowJobService() {
  @RealObject
  lateinit var service: JobService

  @Implementation
  override fun setNotification(parameters: JobParameters, id: Int, notification: Notification, policy: Int) {
    service.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
  }
}
