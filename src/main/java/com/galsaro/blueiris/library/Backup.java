package com.galsaro.blueiris.library;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

/**
 * Backs up the "servers" shared preferences file through a single helper.
 */
public class Backup extends BackupAgentHelper {
  // Name of the shared preferences file to back up, also used as the helper key
  static final String PREFS_SERVERS = "servers";

  // Allocate a helper and add it to the backup agent
  @Override
  public void onCreate() {
    Log.d("V1","backup - onCreate");
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_SERVERS);
    // This key labels the data in the backup set. Restore looks for the same key.
    addHelper(PREFS_SERVERS, helper);
  }

  static final String MY_PREFS_BACKUP_KEY = "servers";
}
