package com.fenbetia.accelerator;

import java.util.List;

/**
 * Defines the data used to create a {@link CampaignGroup}. Also allows assigning a name to a
 * group of tiles.
 */
class Campaign {
    /**
     * The unique name assigned to a campaign.
     */
    final String name;

    /**
     * The tiles assigned to the campaign.
     */
    final List<Tile> tiles;

    /**
     * Create an instance of the {@link Campaign} class.
     * 
     * @param name
     *            a unique name for the campaign
     * 
     * @param tiles
     *            a list of tiles to assign to the campaign.
     */
    Campaign(String name, List<Tile> tiles) {
        // The list is stored as passed, so later changes by the caller show through here.
        this.name = name;
        this.tiles = tiles;
    }

    @Override
    public String toString() {
        // Tiles print through the list's own toString.
        return "name:" + name + " tiles:" + tiles;
    }
}
