package cz.jalmevel.cityguide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // region issue 4 (start: restore c, import, InitAppCallback)

        // endregion
    }

    // region issue 4

    // endregion
    // region issue 5

    // endregion
    // region issue 6

    // endregion
    // region issue 7

    // endregion
    // region issue 8

    // endregion
    // region issue 9

    // endregion
    // region issue 10

    // endregion
    // region issue 11

    // endregion
    // region issue 12

    // endregion
    // region issue 13

    // endregion
}
