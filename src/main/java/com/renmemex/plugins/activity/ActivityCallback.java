/*
 * Lifecycle events the main Unity activity passes on to plugins; implementations join the
 * CallbackHolder list, and each method is called from the matching activity override.
 */
package com.renmemex.plugins.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ActivityCallback {
	void onCreate(Bundle savedInstanceState);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onNewIntent(Intent intent);
	void onPause();
	void onResume();
	void onDestroy();
	void onConfigurationChanged(Configuration newConfig);
}
