/*
 * Exercises the permission module under Robolectric, with a real activity handed to the runtime
 * stub. Example drives each call and prints the results, while IndexTest asserts them, feeding
 * permission answers back through the stub so that registered callbacks fire.
 */
package uts.sdk.modules.utsPermission

import android.app.Activity
import android.app.NotificationManager
import android.location.LocationManager
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Plays the host: hands in a context and an activity.
@RunWith(RobolectricTestRunner::class)
open class Host {
  /**
   * Declared before init so it already exists there; JUnit makes a new instance per test, so each
   * test gets a fresh activity.
   */
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Resets the shared runtime object every time, so a test that clears context or activity cannot
   * leak into the next one.
   */
  init {
    UTSAndroid.context = activity.applicationContext
    UTSAndroid.activity = activity
  }
}

// The start: runs each job as the host does.
class Example : Host() {
  @Test
  fun run() {
    println("checkPermission: " + checkPermissionByJs("android.permission.CAMERA"))
    requestPremissionsByJs(OptionsJSONObject(
      names = listOf("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION"),
      success = { println("success: " + it.permissions + " " + it.grantResults) }
    ))
    // The shadow records the request the module made, so its code can be echoed back as if the
    // system had answered.
    val request = shadowOf(activity).lastRequestedPermission
    // Granted (0), denied (-1).
    UTSAndroid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
    gotoAppSettingsByJs()
    val intent = shadowOf(activity).nextStartedActivity
    println("gotoAppSettings: " + intent.action + " " + intent.data)
    println("push: " + checkSystemEnablePushByJs() + ", location: " + checkSystemEnableLocationByJs())
  }
}

class IndexTest : Host() {
  val camera = "android.permission.CAMERA"

  @Test
  fun checksPermission() {
    assertFalse(checkPermissionByJs(camera))
    shadowOf(activity.application).grantPermissions(camera)
    assertTrue(checkPermissionByJs(camera))
    UTSAndroid.context = null
    assertFalse(checkPermissionByJs(camera))
  }

  @Test
  fun requestsPermissionsAndAnswersOnce() {
    val names = arrayOf(camera, "android.permission.ACCESS_FINE_LOCATION")
    val got = ArrayList<Results>()
    requestPremissionsByJs(OptionsJSONObject(names.toList(), success = { got.add(it) }))
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(names, request.requestedPermissions)
    // Sends the same code twice, then an unrelated code 1; only the first delivery may reach
    // success, so exactly one Results is expected.
    for (code in listOf(request.requestCode, request.requestCode, 1)) {
      UTSAndroid.onRequestPermissionsResult(code, names, intArrayOf(0, -1))
    }
    assertEquals(listOf(names.toList() to listOf(0, -1)), got.map { it.permissions to it.grantResults })
  }

  @Test
  fun wrapsRequestCodesFrom1011To1001() {
    val codes = (0..11).map {
      requestPremissionsByJs(OptionsJSONObject(listOf(camera)))
      shadowOf(activity).lastRequestedPermission.requestCode
    }
    // Twelve requests over eleven codes, 1001 to 1011, cycle back to the start. The formula is
    // relative to the first code, so any starting point works: a first code of 1005 gives a
    // twelfth of (4+11)%11+1001 = 1005.
    assertEquals((0..11).map { (codes[0] - 1001 + it) % 11 + 1001 }, codes)
  }

  @Test
  fun opensAppSettingsOnlyWithActivity() {
    gotoAppSettingsByJs()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:" + activity.packageName, intent.dataString)
    UTSAndroid.activity = null
    gotoAppSettingsByJs()
    // nextStartedActivity already removed the first intent, so null here shows the second call
    // started nothing.
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun followsNotifications() {
    val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    // Both states are tried so that a fixed answer cannot pass.
    for (on in listOf(false, true)) {
      notifications.setNotificationsEnabled(on)
      assertEquals(on, checkSystemEnablePushByJs())
    }
  }

  @Test
  fun followsGpsOnly() {
    val location = shadowOf(activity.getSystemService(LocationManager::class.java))
    // Network stays on throughout, so the result must track the GPS provider alone.
    location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    for (gps in listOf(true, false)) {
      location.setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
      assertEquals(gps, checkSystemEnableLocationByJs())
    }
  }
}
