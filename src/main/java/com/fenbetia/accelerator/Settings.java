/*
 * Process-wide settings in one lazily created instance. The key, user UUID, usage-collection flag
 * and campaign monitoring key persist through `Preferences`: each access opens the store named
 * after the package, reads or writes one value, and closes it again. The user id lives only in
 * memory. Null inputs are stored as empty strings, reads fall back to a default when the store
 * cannot be opened or lacks the key, and writes are silently dropped when opening fails.
 */
package com.fenbetia.accelerator;

import android.content.Context;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.preferences.Preferences;

/**
 * stores key and user id settings
 */
class Settings {
  private static Settings _instance;

  // persisted in preferences
  private static Preferences _preferences;
  private static String _packageName;

  private static final String KEY = "key";
  private static final String USER_UUID = "user_uuid";
  private static final String USER_COLLECTION_ENABLED = "user_collection_enabled";
  private static final String CAMPAIGN_MONITORING_KEY = "campaign_monitoring_key";

  // in process only
  private String _userId = "";
  private String _adId;

  /**
   * Synchronized lazy creation; only the first caller's `Context` is used, and later contexts are
   * ignored.
   */
  static synchronized Settings getSharedSettings(Context context) {
    if (_instance == null) {
      _instance = new Settings(context);
    }

    return _instance;
  }

  void setKey(String key) {
    write(KEY, key == null ? "" : key);
  }

  String getKey() {
    return read(KEY, "");
  }

  void setUserId(String userId) {
    _userId = userId == null ? "" : userId;
  }

  String getUserId() {
    return _userId;
  }

  void setUserUuid(String userUuid) {
    write(USER_UUID, userUuid == null ? "" : userUuid);
  }

  String getUserUuid() {
    return read(USER_UUID, "");
  }

  void setUsageCollectionEnabled(boolean enabled) {
    write(USER_COLLECTION_ENABLED, Boolean.toString(enabled));
  }

  boolean isUsageCollectionEnabled() {
    // A missing value defaults to "true", so collection is on. A stored value other than "true"
    // (case-insensitive) parses as false.
    return Boolean.parseBoolean(read(USER_COLLECTION_ENABLED, Boolean.TRUE.toString()));
  }

  void setCampaignMonitoringKey(String campaignMonitoringKey) {
    write(CAMPAIGN_MONITORING_KEY, campaignMonitoringKey == null ? "" : campaignMonitoringKey);
  }

  String getCampaignMonitoringKey() {
    return read(CAMPAIGN_MONITORING_KEY, "");
  }

  private Settings(Context context) {
    _preferences = Preferences.getPreferences(new AndroidEnvironment(context));
    _packageName = context.getPackageName();
  }

  private boolean open() {
    return _preferences.open(_packageName);
  }

  private void close() {
    _preferences.close();
  }

  /**
   * The result of `_preferences.write` is ignored, so a failed write is not reported.
   */
  private void write(String key, String value) {
    if (!open())
      return;
    _preferences.write(key, value);
    close();
  }

  private String read(String key, String defaultValue) {
    if (!open())
      return defaultValue;

    String value = _preferences.read(key);
    close();

    return value != null ? value : defaultValue;
  }
}
