/*
 * A Button that cycles through a list of states on each click and shows the background and text
 * for the current index. Every listener passed in is kept aside. It runs only after the internal
 * wrapper has advanced the state, so a handler that reads getState() sees the new value. While
 * inactive, neither the advance nor the caller's handler runs.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class Nix_MultiStateButton extends Button {
    // No initializer: the parent constructor may already have stored a handler declared in
    // the layout, and an initializer would reset it afterwards.
    private View.OnClickListener customOnClick;
    public boolean inactive = false;
    private int state = 0;
    private int[] resIDStates;
    private int[] resIDStrings;

    public Nix_MultiStateButton(Context context) {
        super(context);
        init();
    }

    public Nix_MultiStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Nix_MultiStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Installs the cycling wrapper even when no caller listener is given, so a button inflated
        // from a layout cycles on click without any setup.
        setOnClickListener(null);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInactive())
                    return;
                // Only resIDStates sets how many states there are. With three entries, a click at
                // state 2 gives 3, which is not below 3, so the state wraps to 0.
                if (getState() + 1 >= resIDStates.length) {
                    setState(0);
                } else {
                    setState(getState() + 1);
                }
                if (customOnClick != null)
                    customOnClick.onClick(v);
            }
        });
        // Passing null keeps the listener already stored rather than clearing it.
        if (l != null) {
            customOnClick = l;
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        redrawState();
    }

    public void setResIDStates(int[] resIDStates) {
        this.resIDStates = resIDStates;
        redrawState();
    }

    public void setResIDStrings(int[] resIDStrings) {
        this.resIDStrings = resIDStrings;
        redrawState();
    }

    public void redrawState() {
        if (resIDStates != null && resIDStates.length > state)
            setBackgroundResource(resIDStates[state]);
        if (resIDStrings != null && resIDStrings.length > state)
            setText(resIDStrings[state]);

    }

    public void setInactive(boolean value) {
        inactive = value;
    }

    public boolean isInactive() {
        return inactive;
    }
}
