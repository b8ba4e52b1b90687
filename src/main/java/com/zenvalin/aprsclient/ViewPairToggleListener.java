/*
 * Switches between two panels on a click. Either showConversationListPanel or showComposePanel
 * receives the same six captured views, in the same order, plus the clicked view. Kind 0 selects
 * the conversation-list handler and any other value the compose handler.
 */
package com.zenvalin.aprsclient;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewPairToggleListener implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final LinearLayout primaryLayout;
    public final FrameLayout frame;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout listLayout;
    public final LinearLayout footerLayout;

    /**
     * onClick passes the views on unchanged in this order. Four of them share the LinearLayout or
     * TextView type, so swapped arguments still compile but land in the wrong handler slots.
     */
    public ViewPairToggleListener(LinearLayout primaryLayout,
                                  FrameLayout frame,
                                  TextView titleView,
                                  TextView subtitleView,
                                  LinearLayout listLayout,
                                  LinearLayout footerLayout,
                                  int kind) {
        this.kind = kind;
        this.primaryLayout = primaryLayout;
        this.frame = frame;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.listLayout = listLayout;
        this.footerLayout = footerLayout;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Listed first but used only when kind is not 0.
            default: {
                MainActivity_MessagesUIKt.showComposePanel(
                        this.primaryLayout,
                        this.frame,
                        this.titleView,
                        this.subtitleView,
                        this.listLayout,
                        this.footerLayout,
                        view);
                break;
            }
            // As the last case, kind 0 needs no break.
            case 0: {
                MainActivity_MessagesUIKt.showConversationListPanel(
                        this.primaryLayout,
                        this.frame,
                        this.titleView,
                        this.subtitleView,
                        this.listLayout,
                        this.footerLayout,
                        view);
            }
        }
    }
}
