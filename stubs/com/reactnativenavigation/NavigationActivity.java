// Stand-in for react-native-navigation's NavigationActivity (its screens are JS and need the React Native runtime).
package com.reactnativenavigation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactInstanceManager;

/**
 * The one activity of a navigation app: shows the splash layout and has the React context built;
 * it tells the React instance which activity is in front. (The library's activity is an
 * AppCompatActivity; that needs androidx.drawerlayout, which the build does not have yet.)
 */
public class NavigationActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addDefaultSplashLayout();
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }

    public void addDefaultSplashLayout() {
        View view = new View(this);
        view.setBackgroundColor(Color.WHITE);
        setContentView(view);
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}
