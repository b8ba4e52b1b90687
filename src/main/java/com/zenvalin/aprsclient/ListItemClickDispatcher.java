/*
 * Forwards a list item click to one of four handlers, passing the adapter view, clicked view,
 * position and row id along with two captured objects whose types depend on kind. Kind 0 expects
 * an array of Lists and a MainActivity, and kind 1 a List and an AlertDialog. Kind 2 and any other
 * kind expect a BaseAdapter and a MainActivity, for onObjectItemClick and onQsoLogItemClick
 * respectively.
 */
package com.zenvalin.aprsclient;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

public final class ListItemClickDispatcher implements AdapterView.OnItemClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final Object source;
    public final Object owner;

    public ListItemClickDispatcher(int kind, Object source, Object owner) {
        this.kind = kind;
        this.source = source;
        this.owner = owner;
    }

    /**
     * Shorthand for kind 2, storing the adapter as source.
     */
    public ListItemClickDispatcher(MainActivity mainActivity, BaseAdapter objectsAdapter) {
        this.kind = 2;
        this.owner = mainActivity;
        this.source = objectsAdapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (kind) {
            default: {
                MainActivity_QsoLogKt.onQsoLogItemClick((BaseAdapter) this.source, (MainActivity) this.owner, adapterView, view, position, id);
                break;
            }
            case 2: {
                MainActivity_ObjectsManagerKt.onObjectItemClick((MainActivity) this.owner, (BaseAdapter) this.source, adapterView, view, position, id);
                break;
            }
            case 1: {
                MainActivity.onMainMenuItemClick((List) this.source, (AlertDialog) this.owner, adapterView, view, position, id);
                break;
            }
            case 0:
                MainActivity.onHeardLogItemClick((List[]) this.source, (MainActivity) this.owner, adapterView, view, position, id);
        }
    }
}
