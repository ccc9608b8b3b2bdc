/*
 * Extends the Unity player activity to keep the game in immersive full screen and to pass its
 * lifecycle events to every ActivityCallback in the shared CallbackHolder list, in registration
 * order. Depending on the event, listeners are called before or after the superclass. System bars
 * are hidden in onCreate, again whenever any activity of the application resumes, and whenever a
 * visibility change shows the bars have come back. Listeners registered after onCreate ran never
 * see onCreate.
 */
package com.renmemex.plugins.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Activity life cycle을 Plugin에 전달하기 위한 class
 *
 */
public class PluginMainActivity extends UnityPlayerActivity {
    /**
     * Kept so onDestroy can unregister the same application-level listener that onCreate
     * registered; it stays null if onCreate skipped registration.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        hideSystemUI();
        UiChangeListener();

        if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null) {
            Application unityApp = UnityPlayer.currentActivity.getApplication();
            if( unityApp != null ) {
                // Registered on the Application rather than on this activity, so onActivityResumed
                // fires when any activity of the app resumes, re-hiding the bars when the game
                // comes back from another screen.
                unityApp.registerActivityLifecycleCallbacks(mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityResumed(Activity activity) {
                        hideSystemUI();
                    }

                    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                    @Override public void onActivityDestroyed(Activity activity) {}
                    @Override public void onActivityPaused(Activity activity) {}
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                    @Override public void onActivityStarted(Activity activity) {}
                    @Override public void onActivityStopped(Activity activity) {}
                });
            }
        }

        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
        	one.onCreate(savedInstanceState);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners see the result before the Unity activity's own handling runs.
        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
        	one.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls return this one rather
        // than the launch intent.
        setIntent(intent);
        
        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
        	one.onNewIntent(intent);
        }
    }
    
    @Override
    public void onDestroy() {
        // The application listener is removed before listeners are notified and before the
        // superclass tears the activity down.
        getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
        	one.onDestroy();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Here and in onResume the superclass runs first, so listeners act after Unity has already
        // paused or resumed the player.
        super.onPause();
        
        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
        	one.onPause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
    		one.onResume();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        for (ActivityCallback one : CallbackHolder.Instance().callbacks) {
    		one.onConfigurationChanged(newConfig);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    
    //- system UI
    
    private boolean checkImmersiveView() {
        // Immersive sticky mode needs API 19 (KitKat); the other checks make sure there is a decor
        // view to take the flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getWindow() != null && UnityPlayer.currentActivity.getWindow().getDecorView() != null;
    }
    
    // hide system UI
    private void hideSystemUI() {
        if(checkImmersiveView()) {
            View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();

            if( decorView != null ) {
                // Sticky immersive lets the user swipe the bars in briefly before they hide again;
                // the layout flags let content draw where the bars would be, keeping the layout
                // stable as they show and hide.
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);

                // The window-level fullscreen flag hides the status bar separately from the view
                // flags.
                UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    // Add a listener to system ui visibility changes.
    private void UiChangeListener() {
        if(checkImmersiveView()) {
            View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared FULLSCREEN bit means the bars are visible again: visibility 0
                    // triggers hideSystemUI, while a value with that bit set is left alone.
                    if( (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ) {
                        hideSystemUI();
                    }
                }
            });
        }
    }
}
