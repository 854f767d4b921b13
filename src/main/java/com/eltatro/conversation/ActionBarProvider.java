/*
 * Lets a caller obtain the TitleBar widget from whatever implements this.
 */
package com.eltatro.conversation;

import com.eltatro.conversation.widgets.TitleBar;

public interface ActionBarProvider {

  TitleBar getTitleBar();
}
