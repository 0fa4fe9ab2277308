/*
 * Backs up and restores the device's music library from the external MediaStore volume: tracks,
 * genres, playlists, and the member rows linking tracks to each genre and playlist. getEntries
 * builds one TableBackup per table or member table and caches the list, and that cache drives
 * accepts, estimateSize and backup. Restore writes the parent tables first and then the member
 * tables, because each member URI needs the id of a restored genre or playlist. A .nomedia marker
 * sits in the Music folder for the length of the restore.
 */
package com.belsanor.backup.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.db.DbRecord;
import com.belsanor.backup.db.TableBackup;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class AudioMusicEntity extends BackupHandler {
    /**
     * Projection of only the _id column, used when listing genres and playlists to build their
     * member URIs.
     */
    private static final String[] volumes = {"_id"};
    /**
     * Null until the first getEntries call, after which it holds the same list for the object's
     * lifetime.
     */
    private ArrayList cachedEntries = null;
    private final String displayName;
    private long elapsedTime = 0;
    private final String name;
    private final ContentResolver resolver;
    /**
     * The value -1 means the size has not been computed yet; estimateSize replaces it with a real
     * sum.
     */
    private long size = -1;

    public AudioMusicEntity(Context context) {
        super(EntityType.AUDIO_MUSIC, context);
        this.resolver = context.getContentResolver();
        this.name = context.getString(R.string.entity_audio_music);
        this.displayName = context.getString(R.string.entity_display_audio_music);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getTypeName() {
        return this.displayName;
    }

    @Override
    public final ArrayList listItems(Transport transport, boolean compress, String password) {
        return null;
    }

    @Override
    public final boolean accepts(TransportType transportType) {
        // This is true as soon as the provider reports a type for the media URI, even if every
        // table is empty, because the check counts tables, not rows.
        return getEntries().size() > 0;
    }

    @Override
    public final long estimateSize(Transport transport, boolean compress, String password) {
        // The size is summed once and then reused, so later calls do not query the provider again.
        if (this.size == -1) {
            this.size = 0;
            Iterator iterator = getEntries().iterator();
            while (iterator.hasNext()) {
                this.size += ((TableBackup) iterator.next()).getTotalSize();
            }
        }
        return this.size;
    }

    @Override
    public final void backup(Transport transport, boolean compress, String password, ProgressListener listener, int totalFiles) throws IOException {
        long time = System.currentTimeMillis();
        boolean success = false;
        // success becomes true only if every table backs up without throwing; an exception still
        // propagates after the finally block reports to the listener.
        try {
            Iterator iterator = getEntries().iterator();
            while (iterator.hasNext()) {
                TableBackup entry = (TableBackup) iterator.next();
                entry.backup(transport, compress, password, entry.getTableName(), listener);
            }
            success = true;
        } finally {
            this.elapsedTime = System.currentTimeMillis() - time;
            if (listener != null) {
                // The reported size comes from estimateSize, which may build the entry list at
                // this point if nothing else has.
                listener.onFinished(estimateSize(transport, compress, password), success);
            }
        }
    }

    @Override
    public final void restore(Transport transport, boolean compress, String password, ProgressListener listener, BackupMeta backupMeta, String sourceVersion) throws IOException {
        long time = System.currentTimeMillis();
        File dstDir = StorageUtils.externalFile("Music");
        // While this file exists, the Android media scanner skips the folder; it is deleted in the
        // finally block whatever the outcome.
        File nomediaFile = new File(dstDir, ".nomedia");
        try {
            // Failing to create the marker is ignored, so the restore never stops because of it.
            nomediaFile.getParentFile().mkdirs();
            nomediaFile.createNewFile();
        } catch (IOException e) {
            // the restore goes on without the marker file
        }
        boolean ok = false;
        try {
            Uri mediaUri = MediaStore.Audio.Media.getContentUri("external");
            MusicTrackSource mediaSource = new MusicTrackSource();
            TableBackup mediaTable = new TableBackup(mediaUri, this.resolver, mediaSource);
            // Rows are read back under the same name argument that backup passes for this table,
            // and "Music" is passed as the target folder for the restore.
            mediaTable.loadRows(transport, compress, password, mediaTable.getTableName(), listener, "Music");
            // Each table is sorted, then replaced in the provider, before the next table is
            // loaded.
            mediaTable.sortRows();
            mediaTable.replaceRows(mediaUri);
            Uri genreUri = MediaStore.Audio.Genres.getContentUri("external");
            GenreSource genreSource = new GenreSource();
            TableBackup genreTable = new TableBackup(genreUri, this.resolver, genreSource);
            genreTable.loadRows(transport, compress, password, genreTable.getTableName(), listener, "Music");
            genreTable.sortRows();
            genreTable.replaceRows(genreUri);
            Uri playlistUri = MediaStore.Audio.Playlists.getContentUri("external");
            PlaylistSource playlistSource = new PlaylistSource();
            TableBackup playlistTable = new TableBackup(playlistUri, this.resolver, playlistSource);
            playlistTable.loadRows(transport, compress, password, playlistTable.getTableName(), listener, "Music");
            playlistTable.sortRows();
            playlistTable.replaceRows(playlistUri);
            // Member tables are handled only after genres and playlists are written, because their
            // URIs are built from the restored parent ids.
            Iterator genreIterator = genreTable.getRows().iterator();
            while (true) {
                if (!genreIterator.hasNext()) {
                    break;
                }
                DbRecord record = (DbRecord) genreIterator.next();
                long genreId = record.getId();
                // A genre row whose id reads as -1 has no usable id, so its members are not
                // restored.
                if (genreId != -1) {
                    Uri genreMembersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                    IdEntity genreMemberSource = new IdEntity();
                    TableBackup genreMembersTable = new TableBackup(genreMembersUri, this.resolver, genreMemberSource);
                    genreMembersTable.loadRows(transport, compress, password, genreMembersTable.getTableName(), listener, "Music");
                    ArrayList rows = genreMembersTable.getRows();
                    // Each member becomes a row pairing the restored genre id with the audio_id
                    // stored in the backup; for example, a genre with id 7 and stored member ids
                    // 12 and 40 gives two rows, (12, 7) and (40, 7).
                    ArrayList<ContentValues> members = new ArrayList<ContentValues>();
                    for (int i = 0; i < rows.size(); i++) {
                        DbRecord row = (DbRecord) rows.get(i);
                        Log.d("com.belsanor.backup", row.toString());
                        long audioId = row.getId();
                        // Member rows without an id are dropped rather than inserted with -1.
                        if (audioId != -1) {
                            ContentValues values = new ContentValues();
                            values.put("audio_id", Long.valueOf(audioId));
                            values.put("genre_id", Long.valueOf(genreId));
                            members.add(values);
                        }
                    }
                    // All members of one genre go into a single bulk insert; an empty array is
                    // passed when the genre had no members.
                    this.resolver.bulkInsert(genreMembersUri, members.toArray(new ContentValues[members.size()]));
                }
            }
            Iterator playlistIterator = playlistTable.getRows().iterator();
            while (true) {
                if (!playlistIterator.hasNext()) {
                    break;
                }
                DbRecord playlistRecord = (DbRecord) playlistIterator.next();
                long playlistId = playlistRecord.getId();
                // Same rule as for genres: playlists without a valid id get no members.
                if (playlistId != -1) {
                    Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    PlaylistMemberMapping playlistMemberSource = new PlaylistMemberMapping();
                    TableBackup playlistMembersTable = new TableBackup(playlistMembersUri, this.resolver, playlistMemberSource);
                    playlistMembersTable.loadRows(transport, compress, password, playlistMembersTable.getTableName(), listener, "Music");
                    ArrayList memberRows = playlistMembersTable.getRows();
                    ContentValues[] memberValues = new ContentValues[memberRows.size()];
                    for (int i = 0; i < memberValues.length; i++) {
                        // Only audio_id, playlist_id and play_order are copied into the insert, so
                        // the track order of the playlist is kept.
                        memberValues[i] = ((DbRecord) memberRows.get(i)).toContentValuesFor(new String[]{"audio_id", "playlist_id", "play_order"});
                    }
                    this.resolver.bulkInsert(playlistMembersUri, memberValues);
                }
            }
            ok = true;
        } finally {
            // A failed delete is only logged; it does not change the reported result.
            if (!nomediaFile.delete()) {
                Log.e("com.belsanor.backup", "Error delete: " + nomediaFile.getAbsolutePath());
            }
            this.elapsedTime = System.currentTimeMillis() - time;
            if (listener != null) {
                listener.onFinished(estimateSize(transport, compress, password), ok);
            }
        }
    }

    @Override
    public final void removeItem(long id) {
        this.size = id;
    }

    private ArrayList getEntries() {
        if (this.cachedEntries == null) {
            this.cachedEntries = new ArrayList();
            Uri mediaUri = MediaStore.Audio.Media.getContentUri("external");
            // If the provider reports no type for the media URI, the cache stays an empty list, so
            // accepts returns false and backup writes nothing.
            if (this.resolver.getType(mediaUri) == null) {
                return this.cachedEntries;
            }
            MusicTrackSource mediaEntity = new MusicTrackSource();
            // The track table is queried through MusicTrackSource, which limits rows to
            // is_music=1.
            TableBackup mediaTable = new TableBackup(mediaEntity.getQuery(mediaUri), this.resolver, mediaEntity);
            this.cachedEntries.add(mediaTable);
            Uri genreUri = MediaStore.Audio.Genres.getContentUri("external");
            addEntry(genreUri, new GenreSource());
            IdEntity genreMemberEntity = new IdEntity();
            // The genre list is queried here only to find ids; each id then adds one members table
            // below.
            Cursor genreCursor = this.resolver.query(genreUri, volumes, null, null, null);
            if (genreCursor != null) {
                genreCursor.move(-1);
                while (genreCursor.moveToNext()) {
                    // The same IdEntity instance describes every genre member table.
                    addEntry(MediaStore.Audio.Genres.Members.getContentUri("external", genreCursor.getLong(genreCursor.getColumnIndex("_id"))), genreMemberEntity);
                }
                genreCursor.close();
            }
            Uri playlistUri = MediaStore.Audio.Playlists.getContentUri("external");
            addEntry(playlistUri, new PlaylistSource());
            PlaylistMemberMapping playlistMemberEntity = new PlaylistMemberMapping();
            // Playlists are listed the same way as genres, each one adding a members table
            // described by a shared PlaylistMemberMapping.
            Cursor playlistCursor = this.resolver.query(playlistUri, volumes, null, null, null);
            if (playlistCursor != null) {
                playlistCursor.move(-1);
                while (playlistCursor.moveToNext()) {
                    addEntry(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistCursor.getLong(playlistCursor.getColumnIndex("_id"))), playlistMemberEntity);
                }
                playlistCursor.close();
            }
        }
        return this.cachedEntries;
    }

    private void addEntry(Uri baseUri, BaseContentEntity entityDef) {
        // Tables whose URI the provider gives no type for are skipped rather than added.
        if (this.resolver.getType(baseUri) != null) {
            TableBackup tableDef = new TableBackup(entityDef.getQuery(baseUri), this.resolver, entityDef);
            this.cachedEntries.add(tableDef);
        }
    }
}
