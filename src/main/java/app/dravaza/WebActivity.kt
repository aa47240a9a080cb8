/*
 * Hosts a WebFragment in the activity's content area, adding it only on first creation; after
 * recreation the fragment manager restores the existing fragment, so no duplicate is stacked.
 */
package app.dravaza

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.widgets.WebFragment

/** Shows the web page of the intent's data URI (in WebFragment). */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, WebFragment())
                .commit()
        }
    }
}
