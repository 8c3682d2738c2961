/*
 * Requests and checks Android runtime permissions and the system notification and location
 * switches for the JS side. requestPremissions gives each Options a rotating request code and
 * stores it in callbackMap. The permission-result callback registered at load time looks up that
 * code, passes the permissions and grant results to the caller's success, and removes the entry.
 * The ByJs functions forward to the plain ones.
 */
package uts.sdk.modules.utsPermission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.delete
import io.dcloud.uts.set

val GRANTED : Int = PackageManager.PERMISSION_GRANTED

/**
 * Last request code issued; it is incremented before use, so the first request gets 1001.
 */
var requestCode = 1000
/**
 * Requests waiting for a result, keyed by request code; a result whose code is not here is
 * ignored.
 */
val callbackMap = LinkedHashMap<Number, Options>()

// 注册权限请求结果回调，按请求码分发给对应的调用方
val permissionsResultRegistration = UTSAndroid.onAppActivityRequestPermissionsResult(fun(
  requestCode : Number,
  permissions : List<String>,
  grantResults: List<Number>
){
  console.log("requestCode", requestCode, " at uni_modules/uts-permission/utssdk/app-android/index.uts:62")
  val permissionOption = callbackMap.get(requestCode)
  if (permissionOption != null) {
    val results = Results(
      permissions,
      grantResults
    )
    permissionOption.success?.invoke(results)
    // Removed after success so the map only holds requests still waiting.
    delete(callbackMap, requestCode)
  }
})
/**
 * 检测权限
 */
fun checkPermission(permission:String):Boolean{
  val appCtx:Context? = UTSAndroid.getAppContext()
  // On API 23 and later a missing app context makes this return false; older releases ask the
  // package manager about this app's package instead.
  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    return appCtx?.checkCallingOrSelfPermission(permission) == GRANTED
  } else {
     val ctx = appCtx!!
     val pkgManager = ctx.getPackageManager()
     val packageName = ctx.getPackageName()
     return pkgManager?.checkPermission(permission, packageName) == GRANTED
  }
}

/**
 * 请求权限
 */
fun requestPremissions(opts:Options){
  // Codes cycle through 1001 to 1011: 1010 becomes 1011, then the next call resets to 1001, and a
  // new request overwrites any entry still stored under that code.
  if (requestCode > 1010) {
    requestCode = 1001
  } else {
    requestCode++
  }
  opts._callbackId_ = requestCode
  set(callbackMap, requestCode, opts)
  // The grant result arrives later through permissionsResultRegistration, not as the return of
  // this call.
  ActivityCompat.requestPermissions(UTSAndroid.getUniActivity()!!, opts.names.toTypedArray(), requestCode)
}

/**
 * 打开应用设置页面
 */
fun gotoAppSettings(){
  val activity = UTSAndroid.getUniActivity()
  // Without an activity the settings page is not opened and nothing is reported.
  if (activity != null) {
    val packageUri = Uri.fromParts("package", activity.getPackageName(), null)
    val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    activity.startActivity(settings)
  }
}

/**
 * 检测系统是否启动推送权限
 */
fun checkSystemEnablePush():Boolean{
  var appCtx = UTSAndroid.getAppContext()
  return NotificationManagerCompat.from(appCtx!!).areNotificationsEnabled()
}

/**
 * 检测系统是否启动定位服务
 */
fun checkSystemEnableLocation():Boolean{
  var appCtx = UTSAndroid.getAppContext()
  var locationMgr = appCtx?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  // Only the GPS provider is checked.
  return locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun checkPermissionByJs(permission:String):Boolean{
 return checkPermission(permission)
}

/**
 * The code copied into _callbackId_ is replaced by requestPremissions; the lambda forwards results
 * to the JS success.
 */
fun requestPremissionsByJs(opts:OptionsJSONObject){
  requestPremissions(Options(
    names = opts.names,
    _callbackId_ = opts._callbackId_,
    success = fun(res:Results) {
      opts.success?.invoke(res)
    },
  ))
}
fun gotoAppSettingsByJs(){
  gotoAppSettings()
}
fun checkSystemEnablePushByJs():Boolean{
  return checkSystemEnablePush()
}
fun checkSystemEnableLocationByJs():Boolean{
  return checkSystemEnableLocation()
}
