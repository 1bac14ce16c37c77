/*
 * Inflates or binds the main screen layout and holds typed references to its three buttons, two
 * text views, player view and root LinearLayout. Both inflate overloads produce a root view and
 * pass it to bind, which checks that every required child exists before building the immutable
 * holder.
 */
package com.example.bs10viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bs10viewer.R;

public final class ActivityMainBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final Button btnLiveStart;
    public final Button btnLiveStop;
    public final Button btnSession;
    public final TextView logText;
    public final PlayerView playerView;
    public final TextView statusText;

    /**
     * Private, so instances come only from bind, which has already checked that no argument is
     * null.
     */
    private ActivityMainBinding(LinearLayout rootView, Button btnLiveStart,
                                Button btnLiveStop, Button btnSession,
                                TextView logText, PlayerView playerView,
                                TextView statusText) {
        this.rootView = rootView;
        this.btnLiveStart = btnLiveStart;
        this.btnLiveStop = btnLiveStop;
        this.btnSession = btnSession;
        this.logText = logText;
        this.playerView = playerView;
        this.statusText = statusText;
    }

    /**
     * Inflates with no parent, leaving the view unattached.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true. Inflating with attach set to false and
     * adding the view afterwards keeps root as the layout's own root, so bind runs on it and not
     * on parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent,
                                              boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Views are looked up in a fixed order, and id is reassigned before each lookup. If btnSession
     * is absent, for example, id still holds R.id.btnSession when the chain falls through, so the
     * exception names that view. rootView must be a LinearLayout or the cast throws.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.btnLiveStart;
        Button btnLiveStart = ViewBindings.findChildViewById(rootView, id);
        if (btnLiveStart != null) {
            id = R.id.btnLiveStop;
            Button btnLiveStop = ViewBindings.findChildViewById(rootView, id);
            if (btnLiveStop != null) {
                id = R.id.btnSession;
                Button btnSession = ViewBindings.findChildViewById(rootView, id);
                if (btnSession != null) {
                    id = R.id.logText;
                    TextView logText = ViewBindings.findChildViewById(rootView, id);
                    if (logText != null) {
                        id = R.id.playerView;
                        PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
                        if (playerView != null) {
                            id = R.id.statusText;
                            TextView statusText = ViewBindings.findChildViewById(rootView, id);
                            if (statusText != null) {
                                return new ActivityMainBinding((LinearLayout) rootView,
                                        btnLiveStart, btnLiveStop, btnSession, logText, playerView, statusText);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
