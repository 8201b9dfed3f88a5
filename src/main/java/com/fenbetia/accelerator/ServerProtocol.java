/*
 * Wire format used to talk to the Accelerator server, split into request encoders and response
 * parsers for IP location, demographics, campaigns, geofences and venues. Each encoder takes the
 * key and user id plus the inputs for that request. Its bytes are sent as a POST body with
 * `getContentType` as the Content-Type header, and the matching parse method turns the response
 * bytes back into model objects.
 */
package com.fenbetia.accelerator;

import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Location;

import java.util.Collection;
import java.util.List;

/**
 * Abstraction for protocol handler
 *
 */
interface ServerProtocol {
  String getContentType();

  byte[] getIpLocationRQ(String key, String userId);

  IPLocation parseIpLocationRS(byte[] response);

  byte[] getDemographicsRQ(String key, String userId, String adId, HybridLocation location);

  /**
   * `PersonaManager` treats both a null result and an empty builder as "no persona".
   */
  Persona.Builder parseDemographicsRS(byte[] response);

  byte[] getCampaignRQ(String key, String userId, String adId, Location location, double radius, Collection<String> campaignNames,
                       Collection<HistoryEntry> historyEntries, Collection<FenceHistoryEntry> recentHistoryEntries);

  CampaignInfoGroup parseCampaignRS(byte[] response);

  byte[] getGeofenceRQ(String key, String userId, Collection<CampaignTile> tiles);

  CampaignGroup parseGeofenceRS(byte[] response);

  byte[] getVenueByIdRQ(String key, String userId, Collection<Long> ids);

  List<VenueInfo> parseVenueByIdRS(byte[] response);

  byte[] getVenueByLocationRQ(String key, String userId, Location location, int hpe);

  List<VenueInfo> parseVenueByLocationRS(byte[] response);
}
