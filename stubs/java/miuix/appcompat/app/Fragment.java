/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The miuix fragment: an androidx Fragment whose content view is built in onInflateView
 * instead of onCreateView.
 */
public class Fragment extends androidx.fragment.app.Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return onInflateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the fragment's view. The default has none.
     */
    @Nullable
    public View onInflateView(LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return null;
    }
}
