package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's media provider (content://media), which the host system runs and nobody
 * provides under Robolectric. At its start it finds, as the media scanner would, every audio,
 * video and image file of the phone's storage, and keeps one row per file (_id, _data, title and,
 * for audio, artist) in the audio, video and images tables, which it queries, updates and deletes.
 */
public class MediaProvider extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "wav", "m4a", "flac", "aac");
    private static final List<String> VIDEO = Arrays.asList("mp4", "webm", "mkv", "3gp", "avi");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"audio", "video", "images"})
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT)");
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("title", dot > 0 ? name.substring(0, dot) : name);
            if (file.isDirectory()) {
                scan(file);
            } else if (AUDIO.contains(extension)) {
                row.put("artist", "<unknown>");
                db.insert("audio", null, row);
            } else if (VIDEO.contains(extension)) {
                db.insert("video", null, row);
            } else if (IMAGES.contains(extension)) {
                db.insert("images", null, row);
            }
        }
    }

    /** content://media/external/audio/media: the table is the second segment. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media scanner adds the rows.");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
