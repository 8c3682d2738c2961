// Stand-in for the app runtime that hosts the module: it keeps only what the host hands in.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

/**
 * Holds host-set context and activity, null until assigned, and relays permission results to each
 * registered callback.
 */
object UTSAndroid {
  var context: Context? = null
  var activity: Activity? = null
  val callbacks = ArrayList<(Number, List<String>, List<Number>) -> Unit>()

  fun getAppContext() = context

  fun getUniActivity() = activity

  fun onAppActivityRequestPermissionsResult(callback: (Number, List<String>, List<Number>) -> Unit) {
    callbacks.add(callback)
  }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    callbacks.forEach { it(requestCode, permissions.toList(), grantResults.toList()) }
  }
}

object console {
  fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun <K, V> set(map: MutableMap<K, V>, key: K, value: V) = map.put(key, value)

fun <K, V> delete(map: MutableMap<K, V>, key: K) = map.remove(key)
