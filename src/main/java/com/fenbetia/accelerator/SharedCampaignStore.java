/*
 * Holds a single `CampaignStore` for the application, built lazily from a database file in the
 * app's private "db" directory, a private "tmp" directory and a "libsqlitegeo" file under the app
 * data "lib" directory. `close` releases the store and clears the reference, so the next
 * `getSharedStore` builds a new one. Both methods are synchronized on the class.
 */
package com.fenbetia.accelerator;

import android.content.Context;

import java.io.File;

/**
 * there should only be one instance of the campaign store per application
 */
final class SharedCampaignStore {
  static CampaignStore sharedStore;

  static synchronized CampaignStore getSharedStore(Context context) {
    if (sharedStore == null) {
      File dbFile = new File(context.getDir("db", Context.MODE_PRIVATE), "campaigns.sqlite");
      File tmpDirectory = context.getDir("tmp", Context.MODE_PRIVATE);
      // Built from the application's data directory plus "/lib", not from a private app dir like
      // the two files above.
      File libFile = new File(context.getApplicationInfo().dataDir + "/lib", "libsqlitegeo");

      sharedStore = new CampaignStore(dbFile, tmpDirectory, libFile);
    }

    return sharedStore;
  }

  static synchronized void close() {
    if (sharedStore != null) {
      sharedStore.close();
      sharedStore = null;
    }
  }

  private SharedCampaignStore() {
  }
}
