// Stand-in for GameCircle's feature set (not the real SDK): the features an app may ask for.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements,
    Leaderboards
}
