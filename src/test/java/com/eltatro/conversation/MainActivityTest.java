/*
 * Checks what a freshly launched MainActivity shows on its conversation screen: the title text,
 * the default top and bottom language labels, and a visible title-bar icon that carries the
 * conversation drawable.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.eltatro.conversation.widgets.TitleBarIcon;
import com.eltatro.v2vtranslate.R;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsConversationScreenWithDefaultLanguagesAndHistoryIcon() {
        MainActivity activity = launch();

        assertEquals("Conversation", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Ukrainian", ((TextView) activity.findViewById(R.id.btn_top_language)).getText().toString());
        assertEquals("English - UK", ((TextView) activity.findViewById(R.id.btn_bottom_language)).getText().toString());
        TitleBarIcon icon = activity.findViewById(R.id.titleBarIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The drawable id comes from the R of com.eltatro.conversation. The view ids come from the
        // imported com.eltatro.v2vtranslate.R.
        assertTrue(icon.isIconWithResId(com.eltatro.conversation.R.drawable.conversation));
    }
}
