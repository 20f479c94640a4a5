/*
 * Builds MainActivity under Robolectric through its full setup lifecycle and checks that the
 * content container, the bottom navigation bar and the support action bar exist; nothing is loaded
 * or tapped.
 */
package cz.jalmevel.cityguide

import android.widget.FrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithItsViews() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<FrameLayout>(R.id.container))
        assertNotNull(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation))
        assertNotNull(activity.supportActionBar)
    }
}
