/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.appcompat.app;

/**
 * The miuix action bar of an AppCompatActivity, backed by the activity's androidx support action bar.
 */
public class ActionBar {

    final androidx.appcompat.app.ActionBar mBar;

    ActionBar(androidx.appcompat.app.ActionBar bar) {
        mBar = bar;
    }

    public void hide() {
        mBar.hide();
    }
}
