/*
 * Holds a permission request's names and success callback, and the grant results passed back.
 */
package uts.sdk.modules.utsPermission

class Options(var names: List<String>, var _callbackId_: Number? = null, var success: ((res: Results) -> Unit)? = null)

typealias OptionsJSONObject = Options

class Results(var permissions: List<String>, var grantResults: List<Number>)
