/*
 * Converts the accelerator's server exchanges to and from UTF-8 JSON bytes. Each get…RQ method
 * builds one request object and wraps it under a single root key such as "CampaignRQ", then passes
 * it through jsonToBytes. Each parse… method decodes the reply with bytesToJson, reads the
 * matching root key and builds the result from private helpers. Any encoding or JSON error is
 * logged and turned into a null return, so callers must check for null instead of catching
 * exceptions. For the geofence reply, fences must be parsed before campaigns, because each tile is
 * checked against the fences already read.
 */
package com.fenbetia.accelerator;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Location;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONServerProtocol implements ServerProtocol {

    /**
     * Protocol version string written as "version" into every request except the IP location
     * request, which has no such field.
     */
    static final String VERSION = "1.2";
    private final Logger _logger = Logger.getLogger(JSONServerProtocol.class);

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getCampaignRQ(String key, String user, String adid, Location location, double radius, Collection<String> campaignNames, Collection<HistoryEntry> history, Collection<FenceHistoryEntry> fenceHistory) {
        // Taken once, so every "age", "in" and "out" value in this request is measured from the
        // same moment rather than drifting as the loops run.
        final Date now = new Date();
        try {
            final JSONArray historyArray = new JSONArray();
            for (HistoryEntry h : history) {
                final JSONObject entry = new JSONObject();
                entry.put("spatialId", h.spatialId);
                entry.put("age", Utils.secondsDiff(now, h.timestamp));
                entry.put("hpe", h.hpe);
                historyArray.put(entry);
            }
            final JSONArray fenceHistoryArray = new JSONArray();
            for (FenceHistoryEntry h : fenceHistory) {
                final JSONObject entry = new JSONObject();
                entry.put("campaign", h.campaignName);
                entry.put("geofenceId", h.fenceId);
                entry.put("in", Utils.secondsDiff(now, h.timeIn));
                entry.put("out", Utils.secondsDiff(now, h.timeOut));
                fenceHistoryArray.put(entry);
            }
            final JSONObject campaignRQ = new JSONObject();
            campaignRQ.put("version", VERSION);
            campaignRQ.put("key", key);
            campaignRQ.put("user", user);
            // org.json drops a key whose value is put as Java null, so JSONObject.NULL is used to
            // keep "adid" in the payload as an explicit JSON null.
            campaignRQ.put("adid", adid != null ? adid : JSONObject.NULL);
            campaignRQ.put("latitude", location.getLatitude());
            campaignRQ.put("longitude", location.getLongitude());
            // The radius of the area around the tiles goes out as "radius" here, while the venue
            // request sends the location's accuracy as "hpe".
            campaignRQ.put("radius", radius);
            campaignRQ.put("campaigns", toJSONArray(campaignNames));
            campaignRQ.put("data", historyArray);
            campaignRQ.put("gfData", fenceHistoryArray);

            final JSONObject json = new JSONObject();
            json.put("CampaignRQ", campaignRQ);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create CampaignRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create CampaignRQ", e);
            return null;
        }
    }

    @Override
    public byte[] getGeofenceRQ(String key, String user, Collection<CampaignTile> offline) {
        try {
            // Groups tile ids by campaign name. For example, input (A,t1), (B,t2), (A,t3) becomes
            // {A:[t1,t3], B:[t2]}. Tile order within a campaign follows the input, but campaign
            // order in the output array follows HashMap iteration and is not fixed.
            final Map<String, JSONArray> campaignsMap = new HashMap<String, JSONArray>();
            for (CampaignTile ct : offline) {
                JSONArray tileIds = campaignsMap.get(ct.campaignName);
                if (tileIds == null) {
                    tileIds = new JSONArray();
                    campaignsMap.put(ct.campaignName, tileIds);
                }
                tileIds.put(ct.tileId);
            }
            final JSONArray campaignsArray = new JSONArray();
            for (Map.Entry<String, JSONArray> entry : campaignsMap.entrySet()) {
                final JSONObject campaign = new JSONObject();
                campaign.put("name", entry.getKey());
                campaign.put("tileIds", entry.getValue());
                campaignsArray.put(campaign);
            }

            final JSONObject geofenceRQ = new JSONObject();
            geofenceRQ.put("version", VERSION);
            geofenceRQ.put("key", key);
            geofenceRQ.put("user", user);
            geofenceRQ.put("campaigns", campaignsArray);

            final JSONObject json = new JSONObject();
            json.put("GeofenceRQ", geofenceRQ);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create GeofenceRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create GeofenceRQ", e);
            return null;
        }
    }

    @Override
    public byte[] getDemographicsRQ(String key, String user, String adid, HybridLocation location) {
        try {
            final JSONObject demographicsRQ = new JSONObject();
            demographicsRQ.put("version", VERSION);
            demographicsRQ.put("key", key);
            demographicsRQ.put("user", user);
            demographicsRQ.put("adid", adid != null ? adid : JSONObject.NULL);

            if (location != null) {
                demographicsRQ.put("latitude", location.getLatitude());
                demographicsRQ.put("longitude", location.getLongitude());
                // Integer division truncates toward zero, so 2500 ms gives 2 and -999 ms gives 0.
                // Only an elapsed time of -1000 ms or less yields a negative age and leaves "age"
                // out.
                final long age = location.getAge().getElapsed() / 1000;
                if (age >= 0) {
                    demographicsRQ.put("age", age);
                }
                if (location.hasHPE()) {
                    demographicsRQ.put("hpe", location.getHPE());
                }
            }

            final JSONObject json = new JSONObject();
            json.put("DemographicsRQ", demographicsRQ);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create DemographicsRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create DemographicsRQ", e);
            return null;
        }
    }

    @Override
    public byte[] getIpLocationRQ(String key, String user) {
        try {
            final JSONObject ip = new JSONObject();
            ip.put("key", key);
            ip.put("user", user);

            final JSONObject json = new JSONObject();
            json.put("IPRQ", ip);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create IPRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create IPRQ", e);
            return null;
        }
    }

    @Override
    public byte[] getVenueByIdRQ(String key, String user, Collection<Long> ids) {
        try {
            final JSONObject venueByIdRQ = new JSONObject();
            venueByIdRQ.put("version", VERSION);
            venueByIdRQ.put("key", key);
            venueByIdRQ.put("user", user);
            // The ids go out as a flat JSON array of numbers in the collection's iteration order.
            venueByIdRQ.put("venues", toJSONArray(ids));

            final JSONObject json = new JSONObject();
            json.put("VenueByIdRQ", venueByIdRQ);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create VenueByIdRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create VenueByIdRQ", e);
            return null;
        }
    }

    @Override
    public byte[] getVenueByLocationRQ(String key, String user, Location location, int hpe) {
        try {
            final JSONObject venueByLocationRQ = new JSONObject();
            venueByLocationRQ.put("version", VERSION);
            venueByLocationRQ.put("key", key);
            venueByLocationRQ.put("user", user);
            venueByLocationRQ.put("latitude", location.getLatitude());
            venueByLocationRQ.put("longitude", location.getLongitude());
            // The caller passes this accuracy value separately from the Location, unlike the
            // demographics request, which reads it from the location.
            venueByLocationRQ.put("hpe", hpe);

            final JSONObject json = new JSONObject();
            json.put("VenueByLocationRQ", venueByLocationRQ);
            return jsonToBytes(json);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to create VenueByLocationRQ", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to create VenueByLocationRQ", e);
            return null;
        }
    }

    @Override
    public Persona.Builder parseDemographicsRS(byte[] msg) {
        try {
            final JSONObject json = bytesToJson(msg).getJSONObject("DemographicsRS");
            final Persona.Builder demographics = new Persona.Builder();

            if (json.has("source")) {
                // The integer is an ordinal into Persona.Source. Out-of-range values map to
                // UNKNOWN instead of failing.
                demographics.source(personaSourceFromInt(json.getInt("source")));
            }
            if (json.has("demographics")) {
                final JSONObject demographicsObject = json.getJSONObject("demographics");
                if (demographicsObject.has("age")) {
                    demographics.age(parseDemographicList(demographicsObject.getJSONArray("age")));
                }
                if (demographicsObject.has("income")) {
                    demographics.income(parseDemographicList(demographicsObject.getJSONArray("income")));
                }
                if (demographicsObject.has("education")) {
                    demographics.education(parseDemographicList(demographicsObject.getJSONArray("education")));
                }
                if (demographicsObject.has("gender")) {
                    demographics.gender(parseDemographicList(demographicsObject.getJSONArray("gender")));
                }
                if (demographicsObject.has("ethnicity")) {
                    demographics.ethnicity(parseDemographicList(demographicsObject.getJSONArray("ethnicity")));
                }
                if (demographicsObject.has("behaviors")) {
                    demographics.behaviors(parseBehaviorsList(demographicsObject.getJSONArray("behaviors")));
                }
            }

            return demographics;
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to parse DemographicsRS", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to parse DemographicsRS", e);
            return null;
        }
    }

    @Override
    public CampaignInfoGroup parseCampaignRS(byte[] msg) {
        try {
            final JSONObject json = bytesToJson(msg);
            final JSONArray campaigns = json.getJSONObject("CampaignRS").getJSONArray("campaigns");

            // Sized from the campaign count because each campaign adds exactly one name entry.
            final HashMap<String, String> names = new HashMap<String, String>(campaigns.length());
            final HashSet<CampaignTile> offline = new HashSet<CampaignTile>();

            for (int i = 0; i < campaigns.length(); i++) {
                parseCampaigns(campaigns.getJSONObject(i), names, offline);
            }

            return new CampaignInfoGroup(names, offline);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to parse CampaignRS", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to parse CampaignRS", e);
            return null;
        }
    }

    @Override
    public CampaignGroup parseGeofenceRS(byte[] msg) {
        try {
            final JSONObject json = bytesToJson(msg).getJSONObject("GeofenceRS");
            final JSONArray campaigns = json.getJSONArray("campaigns");
            // Both arrays are required. If either is missing, the parse throws and the method
            // returns null.
            final JSONArray shapes = json.getJSONArray("shapes");

            final Set<Fence> fences = new HashSet<Fence>(shapes.length());
            for (int i = 0; i < shapes.length(); i++) {
                // All fences are collected first, because parseTile rejects a tile whose geofence
                // id is not already in this set.
                fences.add(parseFence(shapes.getJSONObject(i)));
            }
            final List<Campaign> cs = new ArrayList<Campaign>(campaigns.length());
            for (int i = 0; i < campaigns.length(); i++) {
                cs.add(parseCampaign(campaigns.getJSONObject(i), fences));
            }

            return new CampaignGroup(cs, fences);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to parse GeofenceRS", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to parse GeofenceRS", e);
            return null;
        }
    }

    @Override
    public IPLocation parseIpLocationRS(byte[] msg) {
        try {
            final JSONObject json = bytesToJson(msg).getJSONObject("data");
            final JSONObject location = json.getJSONObject("location");
            // Optional fields get defaults: hpe -1, no address, type and ai UNKNOWN. Only the
            // first postalCode entry is used, and an empty array counts as absent.
            return new IPLocation(location.getDouble("latitude"),
                    location.getDouble("longitude"),
                    location.has("hpe") ? (int)location.getDouble("hpe") : -1,
                    (location.has("postalCode") && location.getJSONArray("postalCode").length() > 0) ?
                            new StreetAddress.Builder().postalCode(location.getJSONArray("postalCode").getString(0)).build() : null,
                    location.has("type") ? locationTypeFromString(location.getString("type")) : IPLocationType.UNKNOWN,
                    location.has("ai") ? locationAiFromInt(location.getInt("ai")) : AccuracyIndicator.UNKNOWN);
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to parse IPRS", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to parse IPRS", e);
            return null;
        }
    }

    @Override
    public List<VenueInfo> parseVenueByIdRS(byte[] msg) {
        return parseVenueRS(msg, "VenueByIdRS");
    }

    @Override
    public List<VenueInfo> parseVenueByLocationRS(byte[] msg) {
        return parseVenueRS(msg, "VenueByLocationRS");
    }

    /**
     * Shared by both venue replies, which differ only in their root key. A venue that fails to
     * parse is skipped and the rest are kept, but a missing root or "venues" array returns null
     * for the whole reply.
     */
    private List<VenueInfo> parseVenueRS(byte[] msg, String type) {
        try {
            final JSONObject json = bytesToJson(msg);
            final JSONArray venueArray = json.getJSONObject(type).getJSONArray("venues");
            final List<VenueInfo> venues = new ArrayList<VenueInfo>(venueArray.length());

            for (int i = 0; i < venueArray.length(); i++) {
                final VenueInfo venue = parseVenue(venueArray.getJSONObject(i));
                if (venue != null) {
                    venues.add(venue);
                }
            }

            return venues;
        } catch (final UnsupportedEncodingException e) {
            _logger.error("failed to parse VenueRS", e);
            return null;
        } catch (final JSONException e) {
            _logger.error("failed to parse VenueRS", e);
            return null;
        }
    }

    /**
     * Serializes compactly and encodes as UTF-8. The isDebugEnabled check avoids building the log
     * string when debug logging is off.
     */
    private byte[] jsonToBytes(JSONObject json) throws UnsupportedEncodingException {
        final String s = json.toString();
        if (_logger.isDebugEnabled()) {
            _logger.debug("preparing JSON: " + s);
        }
        return s.getBytes("UTF-8");
    }

    /**
     * Decodes as UTF-8 before parsing. A body that is not a JSON object throws JSONException,
     * which every caller turns into a null result.
     */
    private JSONObject bytesToJson(byte[] msg) throws JSONException, UnsupportedEncodingException {
        final String s = new String(msg, "UTF-8");
        if (_logger.isDebugEnabled()) {
            _logger.debug("parsing JSON: " + s);
        }
        return new JSONObject(s);
    }

    /**
     * Puts each element as-is, so org.json decides how numbers and strings are written. An empty
     * collection gives [].
     */
    private static JSONArray toJSONArray(Collection<?> c) {
        final JSONArray result = new JSONArray();
        for (Object o : c) {
            result.put(o);
        }
        return result;
    }

    /**
     * The lookup builds a probe Fence carrying only the id and a null shape, so a match depends on
     * how Fence defines equality and hashing. Any unmatched id aborts the entire geofence reply
     * through the JSONException.
     */
    private Tile parseTile(JSONObject json, Set<Fence> fences) throws JSONException {
        final JSONArray gfIds = json.getJSONArray("geofences");

        final List<Long> fenceIds = new ArrayList<Long>(gfIds.length());
        for (int i = 0; i < gfIds.length(); i++) {
            final long id = gfIds.getLong(i);
            if (!fences.contains(new Fence(id, null))) {
                throw new JSONException("matching fence from tile not found: " + id);
            }
            fenceIds.add(id);
        }

        return new Tile(json.getString("id"), json.getInt("version"), fenceIds);
    }

    /**
     * Adds one campaign's name and tiles into the caller's shared map and set, so the same
     * collections build up across the loop in parseCampaignRS.
     */
    private void parseCampaigns(JSONObject json, Map<String, String> campaignNames, Set<CampaignTile> offlineTiles) throws JSONException {
        final String name = json.getString("name");
        // An empty name is rejected like a malformed one. A missing "name" already throws from
        // getString.
        if (!(name.length() > 0)) {
            throw new JSONException("bad format or missing campaign name");
        }
        // The duplicate checks here and at the tile loop run only when assertions are enabled.
        // Otherwise a repeated name overwrites its "cuText" entry, and a repeated tile is not
        // added twice to the set.
        assert !campaignNames.containsKey(name);
        // Absent "cuText" is stored as a null value, so the name still appears as a key.
        campaignNames.put(name, json.has("cuText") ? json.getString("cuText") : null);
        final JSONArray tiles = json.getJSONArray("tiles");
        for (int i = 0; i < tiles.length(); i++) {
            final CampaignTile ct = parseCampaignTile(tiles.getJSONObject(i), name);
            assert !offlineTiles.contains(ct);
            offlineTiles.add(ct);
        }
    }

    private CampaignTile parseCampaignTile(JSONObject json, String campaignName) throws JSONException {
        // Ties each tile to its owning campaign name. The "id", "version" and "size" fields are
        // all required.
        return new CampaignTile(json.getString("id"), campaignName, json.getInt("version"), json.getInt("size"));
    }

    /**
     * Parses every tile with the shared fence set. A single bad tile rejects the campaign and,
     * through parseGeofenceRS, the whole reply.
     */
    private Campaign parseCampaign(JSONObject json, Set<Fence> fences) throws JSONException {
        final JSONArray tileArray = json.getJSONArray("tiles");

        final List<Tile> tiles = new ArrayList<Tile>(tileArray.length());
        for (int i = 0; i < tileArray.length(); i++) {
            tiles.add(parseTile(tileArray.getJSONObject(i), fences));
        }
        return new Campaign(json.getString("name"), tiles);
    }

    private Fence parseFence(JSONObject json) throws JSONException {
        // Both the numeric "geofenceId" and the "wkt" shape string are required.
        return new Fence(json.getLong("geofenceId"), json.getString("wkt"));
    }

    /**
     * The array itself must hold objects, or getJSONObject throws to the caller. Entries that lack
     * a valid "val" come back null from parseDemographic and are left out, so the list can be
     * shorter than the input.
     */
    private List<Demographic> parseDemographicList(JSONArray json) throws JSONException {
        final List<Demographic> list = new ArrayList<Demographic>(json.length());
        for (int i = 0; i < json.length(); i++) {
            final Demographic d = parseDemographic(json.getJSONObject(i));
            if (d != null) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Only "val" is required. Missing "prob" or "var" default to 0, and failures are caught here
     * so one bad entry does not fail the reply.
     */
    private Demographic parseDemographic(JSONObject json) {
        try {
            final String val = json.getString("val");
            final float prob = json.has("prob") ? (float)json.getDouble("prob") : 0.f;
            final float var = json.has("var") ? (float)json.getDouble("var") : 0.f;
            return new Demographic(val, prob, var);
        } catch (final JSONException e) {
            _logger.error("failed to parse Demographic", e);
            return null;
        }
    }

    /**
     * Same drop-bad-entries pattern as parseDemographicList, applied to behaviors. Each entry
     * needs both "id" and "name".
     */
    private List<Behavior> parseBehaviorsList(JSONArray json) throws JSONException {
        final List<Behavior> list = new ArrayList<Behavior>(json.length());
        for (int i = 0; i < json.length(); i++) {
            final Behavior b = parseBehavior(json.getJSONObject(i));
            if (b != null) {
                list.add(b);
            }
        }
        return list;
    }

    private Behavior parseBehavior(JSONObject json) {
        try {
            return new Behavior(json.getString("id"), json.getString("name"));
        } catch (final JSONException e) {
            _logger.error("failed to parse behavior", e);
            return null;
        }
    }

    /**
     * Maps by declaration order of the enum constants, so reordering Persona.Source changes the
     * meaning of server values. For example, -1 or values().length both become UNKNOWN.
     */
    private static Persona.Source personaSourceFromInt(int i) {
        return (i >= 0 && i < Persona.Source.values().length) ? Persona.Source.values()[i] : Persona.Source.UNKNOWN;
    }

    private static IPLocationType locationTypeFromString(String s) {
        try {
            // Locale.US keeps upper-casing independent of the device locale, which matters for
            // letters like the Turkish dotless i. Names that match no constant fall to UNKNOWN
            // through the caught IllegalArgumentException.
            return IPLocationType.valueOf(s.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException e) {
            return IPLocationType.UNKNOWN;
        } catch (final NullPointerException e) {
            return IPLocationType.UNKNOWN;
        }
    }

    /**
     * Ordinal mapping like personaSourceFromInt, so AccuracyIndicator's constant order defines the
     * wire values. Out-of-range integers give UNKNOWN.
     */
    private static AccuracyIndicator locationAiFromInt(int i) {
        return (i >= 0 && i < AccuracyIndicator.values().length) ? AccuracyIndicator.values()[i] : AccuracyIndicator.UNKNOWN;
    }

    /**
     * Address parts are optional and are mapped to the builder's own field names ("addr" to
     * thoroughfare, "city" to locality, "state" to adminArea). The "id", "vsname", "latitude" and
     * "longitude" fields are required, and missing any of them returns null so parseVenueRS skips
     * the venue.
     */
    private VenueInfo parseVenue(JSONObject json) {
        try {
            final StreetAddress.Builder addressBuilder = new StreetAddress.Builder();
            if (json.has("addr")) {
                addressBuilder.thoroughfare(json.getString("addr"));
            }
            if (json.has("city")) {
                addressBuilder.locality(json.getString("city"));
            }
            if (json.has("state")) {
                addressBuilder.adminArea(json.getString("state"));
            }
            if (json.has("postcode")) {
                addressBuilder.postalCode(json.getString("postcode"));
            }
            if (json.has("country")) {
                addressBuilder.countryCode(json.getString("country"));
            }

            return new VenueInfo(json.getLong("id"),
                    json.getString("vsname"),
                    addressBuilder.build(),
                    json.getDouble("latitude"),
                    json.getDouble("longitude"),
                    new ContactInfo(getStringNoThrow(json, "phone"), getStringNoThrow(json, "url")),
                    new AdCategory(getStringNoThrow(json, "adwords"),
                            getStringNoThrow(json, "iab_tier1"),
                            getStringNoThrow(json, "iab_tier2")));
        } catch (final JSONException e) {
            _logger.error("failed to parse venue");
            return null;
        }
    }

    /**
     * Returns null when the key is absent instead of the exception getString would raise for a
     * missing key, which lets optional contact and category fields stay empty.
     */
    private static String getStringNoThrow(JSONObject json, String name) throws JSONException {
        return json.has(name) ? json.getString(name) : null;
    }
}
