/*
 * Room stores each instance as one backup row; an id left at 0 is generated on insert, and payload
 * holds the text that is sent again.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A result that could not be sent, kept until the backup worker sends it: type "logC" or "logS". */
@Entity(tableName = "backup")
public class BackupEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long timestamp;
    public String type;
    public String payload;
}
