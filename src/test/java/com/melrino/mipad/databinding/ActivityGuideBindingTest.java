/*
 * Inflates the guide screen's layout through its generated view binding under the app theme, then
 * checks that the pager, the enter button and the three page dots come bound.
 */
package com.melrino.mipad.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;

import com.melrino.mipad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideBindingTest {
    @Test
    public void guideLayoutInflatesThroughItsBinding() {
        // The application is wrapped in R.style.Theme_MFMi so that theme attributes the layout
        // refers to can resolve while it is inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MFMi);
        ActivityGuideBinding binding = ActivityGuideBinding.inflate(LayoutInflater.from(context));

        assertNotNull(binding.vpGuide);
        assertEquals(R.id.btn_enter, binding.btnEnter.getId());
        // GuideActivity marks the current page on the dots in ll by child index, one dot a page.
        assertEquals(3, binding.ll.getChildCount());
    }
}
