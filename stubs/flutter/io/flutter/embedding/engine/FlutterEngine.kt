// Stand-in for Flutter's FlutterEngine: only the Dart executor that MainActivity reaches.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
