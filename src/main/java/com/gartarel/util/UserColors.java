package com.gartarel.util;

import java.awt.Color;

/** Colours of the user list and chat, readable on their dark background. */
public final class UserColors {
    public static final Color SYSTEM_COLOR = new Color(170, 170, 190);
    public static final Color READY_GREEN = new Color(80, 200, 80);
    public static final Color NOT_READY_RED = new Color(255, 100, 100);

    private static final Color[] PALETTE = {
            new Color(102, 217, 239), new Color(255, 184, 108), new Color(189, 147, 249),
            new Color(255, 121, 198), new Color(241, 250, 140), new Color(80, 250, 123),
            new Color(139, 233, 253), new Color(255, 149, 128)
    };

    private UserColors() {}

    /** The same name always gets the same colour. */
    public static Color getColor(String username) {
        return PALETTE[Math.floorMod(username.hashCode(), PALETTE.length)];
    }
}
