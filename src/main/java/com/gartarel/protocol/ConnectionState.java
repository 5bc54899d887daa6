/*
 * Names three connection phases, each tied to a fixed integer id.
 */
package com.gartarel.protocol;

public enum ConnectionState {
    HANDSHAKE(0),
    LOBBY(1),
    WATCH(2);

    public final int id;

    ConnectionState(int id) {
        this.id = id;
    }
}
