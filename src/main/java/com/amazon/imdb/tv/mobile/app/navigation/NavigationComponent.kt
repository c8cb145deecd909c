/*
 * Hosts a native screen inside a react-native-navigation external component. The constructor
 * parses the JSON props into NavigationProps, puts them in a Bundle and adds a
 * NavigationController fragment into a FrameLayout, which asView returns. The fragment transaction
 * starts during construction.
 */
package com.amazon.imdb.tv.mobile.app.navigation

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.navigation.model.NavigationProps
import com.fasterxml.jackson.databind.ObjectMapper
import com.reactnativenavigation.viewcontrollers.externalcomponent.ExternalComponent
import org.json.JSONObject

class NavigationComponent(
    activity: FragmentActivity,
    props: JSONObject
) : ExternalComponent {
    private val objectMapper = ObjectMapper()
    private val content: FrameLayout = FrameLayout(activity)

    init {
        content.id = R.id.fragment_screen_content
        val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
        val navigationProps: NavigationProps = objectMapper.readValue(
            props.toString(),
            NavigationProps::class.java
        )

        val controller: Fragment = NavigationController()
        val bundle = Bundle()
        bundle.putParcelable("navigationProps", navigationProps)
        controller.arguments = bundle

        fragmentTransaction.add(content.id, controller)
        // commitAllowingStateLoss lets the add go through after the activity has saved its state,
        // where commit would throw.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun asView(): View = content
}
