// Stand-in for GameCircle's player profile (not the real SDK): holds the signed-in player's alias.
package com.amazon.ags.api.profiles;

public class Player {
    private final String alias;

    Player(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
