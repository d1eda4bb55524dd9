/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves. It hands its work to the
 * framework: the Toolbar becomes the activity's own action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // A missing bar still gets a wrapper, unlike the support library's null.
        return new ActionBar(getActionBar());
    }
}
