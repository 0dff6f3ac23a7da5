// Stand-in for Flutter's io.flutter.app.FlutterApplication (Flutter's embedding is served by no
// registry here): a plain Application, nothing more than App needs.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
