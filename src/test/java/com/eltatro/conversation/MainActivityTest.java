package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltatro.conversation.widgets.TitleBarIcon;
import com.eltatro.v2vtranslate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsConversationScreenWithDefaultLanguagesAndHistoryIcon() {
        StartApp.setUpHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Conversation", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Ukrainian", ((TextView) activity.findViewById(R.id.btn_top_language)).getText().toString());
        assertEquals("English - UK", ((TextView) activity.findViewById(R.id.btn_bottom_language)).getText().toString());
        TitleBarIcon icon = activity.findViewById(R.id.titleBarIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.isIconWithResId(com.eltatro.conversation.R.drawable.conversation));
    }
}
