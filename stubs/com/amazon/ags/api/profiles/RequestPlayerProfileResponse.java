// Stand-in for GameCircle's profile response (not the real SDK): an error when nobody is signed in, else the player.
package com.amazon.ags.api.profiles;

public class RequestPlayerProfileResponse {
    private final Player player;

    RequestPlayerProfileResponse(Player player) {
        this.player = player;
    }

    public boolean isError() {
        return player == null;
    }

    public Player getPlayer() {
        return player;
    }
}
