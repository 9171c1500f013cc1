/*
 * Room generates these queries: getAll returns rows with the oldest timestamp first, insert
 * returns the new row id, and delete matches a row by its primary key.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BackupDao {
    @Insert
    long insert(BackupEntity entity);

    @Query("SELECT * FROM backup ORDER BY timestamp")
    List<BackupEntity> getAll();

    @Delete
    void delete(BackupEntity entity);
}
