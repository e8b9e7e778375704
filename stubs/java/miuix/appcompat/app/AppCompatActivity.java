/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.appcompat.app;

/**
 * The miuix activity base: an androidx AppCompatActivity whose action bar is reached through
 * getAppCompatActionBar().
 */
public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    private ActionBar mActionBar;

    /**
     * The support action bar wrapped as a miuix ActionBar, or null when the theme has none.
     */
    public ActionBar getAppCompatActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.mBar != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }
}
