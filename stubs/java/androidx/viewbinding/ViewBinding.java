/* Stand-in for androidx.databinding:viewbinding (not served): the interface the generated binding classes implement. */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
