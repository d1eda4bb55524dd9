/*
 * Stand-in for the support library's ActionBar, which no registry here serves. It passes each call to the
 * framework's action bar.
 */
package android.support.v7.app;

/**
 * Only three setters; the support ActionBar has many more calls.
 */
public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mActionBar.setHomeButtonEnabled(enabled);
    }
}
