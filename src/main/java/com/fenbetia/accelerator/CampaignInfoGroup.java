package com.fenbetia.accelerator;

import java.util.Map;
import java.util.Set;

/**
 * Defines current tile distribution information back from the server.
 */
class CampaignInfoGroup {
    /**
     * A map defining the set of tiles to campaign association with campaign names as keys.
     */
    final Map<String, String> campaigns;

    /**
     * A set of the tiles associated with the configuration.
     */
    final Set<CampaignTile> tiles;

    /**
     * Create an instance of a CampaignInfoGroup.
     */
    CampaignInfoGroup(Map<String, String> campaigns, Set<CampaignTile> tiles) {
        // The map and set are stored as passed, not copied.
        this.campaigns = campaigns;
        this.tiles = tiles;
    }

    /**
     * Prints the map and then the set, separated by a space.
     */
    public String toString() {
        return campaigns + " " + tiles;
    }
}
