// Stand-in for CameraRecorder-android (not served by Maven Central): only the members this app calls.
package com.daasuu.camerarecorder;

public enum LensFacing {
    BACK
}
