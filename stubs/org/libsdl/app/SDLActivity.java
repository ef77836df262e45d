package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

/**
 * Stand-in for SDL3's Java activity, which is not on Maven Central: SDL is an engine and renderer
 * and is not rebuilt here. It keeps only the members that GameActivity and NativeGameThread use
 * and loads no native code.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected SurfaceView mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
        // SDL would load these libraries here.
        Log.i(TAG, "libraries " + Arrays.toString(getLibraries()));
        // SDL starts main on a thread of its own once its surface exists.
        new Thread(this::main, "SDLThread").start();
    }

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * SDL would run the main shared object with the arguments here; the stand-in only logs them.
     */
    protected void main() {
        Log.i(TAG, "main " + getMainSharedObject() + " " + Arrays.toString(getArguments()));
    }

    /**
     * Empty in this stub, unlike SDL, where these two are native methods.
     */
    public static void nativeInitMainThread() {}

    public static void nativeCleanupMainThread() {}
}
