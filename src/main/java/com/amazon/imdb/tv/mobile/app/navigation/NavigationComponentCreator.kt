/*
 * Factory that react-native-navigation calls to build an external component; each create call
 * returns a new NavigationComponent from the host activity and the JSON props, without passing the
 * ReactInstanceManager on.
 */
package com.amazon.imdb.tv.mobile.app.navigation

import androidx.fragment.app.FragmentActivity
import com.facebook.react.ReactInstanceManager
import com.reactnativenavigation.viewcontrollers.externalcomponent.ExternalComponent
import com.reactnativenavigation.viewcontrollers.externalcomponent.ExternalComponentCreator
import org.json.JSONObject

class NavigationComponentCreator : ExternalComponentCreator {
    override fun create(
        activity: FragmentActivity,
        reactInstanceManager: ReactInstanceManager,
        props: JSONObject
    ): ExternalComponent {
        return NavigationComponent(activity, props)
    }
}
