/*
 * Carries out file and media-library requests for a socket-based client and answers each with a
 * short status string such as true, ok, 200ok, err403, err404 or err500, or a JSON text for a new
 * folder. Media items are found by id in the Android MediaStore: a type code picks the audio,
 * video or image table, and the DATA column gives the file path that is then deleted, streamed or
 * shrunk to a thumbnail. Plain paths go through java.io.File for downloads, folder creation and
 * removal, and renames. The streaming methods write straight to the caller's socket and close its
 * output stream when done, so a socket carries one such reply.
 */
package wireless.taha.com.wirelessfile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class TaFileSystem {

    /**
     * Kept from construction; its only use here is to get the resolver below.
     */
    Context context;
    /**
     * Shared by every MediaStore query, update and delete in this class.
     */
    ContentResolver contentResolver;


    public TaFileSystem(Context context){
        this.context = context;
        contentResolver = this.context.getContentResolver();
    }

    /**
     * deletes a media store item and its file
     *
     * @param type - audio=1 video=2 img=3
     * @param id   - item id to remove
     */
    public String removeMediaStoreItem(int type, int id) {
        Log.i("Kiro>", "received request " + id + " type " + type);
        Uri media = null;
        // Type 1 selects audio, 2 video and 3 images; any other value leaves media null.
        switch (type) {
            case 1:
                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2:
                media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3:
                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
        }

        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // Fetches just the file path column of the row whose _id equals id, with the id bound as a
        // selection argument.
        Cursor cursor = contentResolver.query(media, projection, "_id = ?", new String[]{"" + id}, null);
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    Log.i("kiro>", cursor.getString(0));
                    File file = new File(cursor.getString(0));

                    String res = "";
                    // The file on disk goes first, and the MediaStore row is deleted afterwards
                    // whether or not that worked, so a failed file delete still drops the library
                    // entry but reports err403.
                    if(file.delete()){
                        res = "true";
                    }else{
                        res = "err403";
                    }

                    cursor.close();
                    contentResolver.delete(media, "_id = ?",
                            new String[]{"" + id});
                    return res;
                }
            }finally {
                cursor.close();
            }
        }
        // Reached when the query gives no cursor or no row has this id.
        return "err403";
    }

    /**
     * change title of a media store item.
     *
     * @param type  - audio=1 video=2 img=3
     * @param id    - item id to rename
     * @param title - new name for item based on items
     */
    public String renameMediaStoreItem(int type, int id, String title, String artist) {
        // Room for two values: the title and, for audio, the artist.
        ContentValues values = new ContentValues(2);
        // TITLE is the common media column name, so this one key serves all three tables.
        values.put(MediaStore.Images.Media.TITLE, title);
        Uri media = null;
        switch (type) {
            case 1:
                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Only audio rows get the artist; for video and images the artist argument is not
                // used.
                values.put(MediaStore.Audio.Media.ARTIST, artist);
                break;
            case 2:
                media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3:
                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
        }

        // update returns how many rows changed, so zero means no row had this id.
        int res = contentResolver.update(media, values, "_id = ?",
                new String[]{"" + id});


        if (res != 0) {
            values.clear();
            return "true";
        } else {
            return "err500";
        }

    }

    /**
     * stream IMG,Audio,Video
     *
     * @param type - audio=1 video=2 img=3
     * @param id   - item id to download
     */
    public String downloadMediaStore(int type, int id, Socket socket) {
        OutputStream outputStream;

        Log.i("Kiro>", "received request " + id + " type " + type);
        Uri media = null;
        // Same type mapping as removeMediaStoreItem: 1 audio, 2 video, 3 images.
        switch (type) {
            case 1:
                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2:
                media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3:
                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
        }

        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = contentResolver.query(media, projection, "_id = ?", new String[]{"" + id}, null);
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    try {
                        File file = new File(cursor.getString(0));
                        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
                        byte[] buffer = new byte[8192];
                        int count = 0;

                        outputStream = new BufferedOutputStream(socket.getOutputStream());
                        // A bare HTTP/1.0 status line, one content type header and the blank line
                        // that ends the headers; no Content-Length is sent, so the client reads
                        // the body until the socket closes.
                        outputStream.write("HTTP/1.0 200 \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("Content type: application/octet-stream \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("\r\n".getBytes(Charset.forName("UTF-8")));

                        // Copies the file in 8192-byte chunks until read returns -1 at end of
                        // file.
                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        outputStream.flush();
                        // Closing the socket's output stream also closes the socket, so nothing
                        // more can be sent on it.
                        outputStream.close();
                        inputStream.close();
                        outputStream.close();
                        return "200ok";
                    } catch (IOException e) {
                        // Logged exceptions fall through: the finally closes the cursor and the
                        // method ends with err500.
                        Log.e("kiro>", "file error :(" + e);
                    }catch (Exception e){
                        Log.e("kiro>", "unknown exception!");
                    }
                } else
                    return "err404";
            }finally {
                cursor.close();
            }

        }else {
            return "err404";
        }
        // Reached only after an exception was caught while opening or streaming the file.
        return "err500";

    }

    /**
     * sends a file to client
     *
     * @param path - source directory of file
     */
    public String downloadFile(String path, Socket socket) {
        File file = new File(path);
        OutputStream outputStream = null;
        // A missing or unreadable path is answered with err404 or err403 before any header is
        // written.
        if (!file.exists()) {
            return "err404";
        }
        if (!file.canRead()) {
            return "err403";
        }
        try {
            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[8192];
            int count = 0;

            // Same header and copy loop as downloadMediaStore.
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            outputStream.write("HTTP/1.0 200 \r\n".getBytes(Charset.forName("UTF-8")));
            outputStream.write("Content type: application/octet-stream \r\n".getBytes(Charset.forName("UTF-8")));
            outputStream.write("\r\n".getBytes(Charset.forName("UTF-8")));

            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
            outputStream.close();

        } catch (IOException e) {
            Log.e("kiro>", "file error :(" + e);
            // If the failure comes after the header, the client may already hold part of the body
            // even though err500 is returned.
            return "err500";
        }

        return "200ok";
    }

    /**
     * stream audio
     *
     * @param id - item id to download
     */
    public String audiostream(int id, Socket socket) {
        OutputStream outputStream;

        // Same flow as downloadMediaStore with the audio table fixed, so no type code is needed.
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = contentResolver.query(media, projection, "_id = ?", new String[]{"" + id}, null);
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    try {
                        File file = new File(cursor.getString(0));

                        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
                        byte[] buffer = new byte[8192];
                        int count = 0;

                        outputStream = new BufferedOutputStream(socket.getOutputStream());
                        outputStream.write("HTTP/1.0 200 \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("Content type: application/octet-stream \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("\r\n".getBytes(Charset.forName("UTF-8")));

                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        outputStream.close();
                        return "200ok";
                    } catch (IOException e) {
                        Log.e("kiro>", "file error :(" + e);
                    }catch (Exception e){
                        Log.e("kiro>", "unknown exception!");
                    }
                } else
                    return "err404";
            }finally {
                cursor.close();
            }

        }else {
            return "err404";
        }
        return "err500";
    }

    /**
     * stream video
     *
     * @param id - item id to download
     */
    public String videostream(int id, Socket socket) {
        OutputStream outputStream;

        // Same flow as downloadMediaStore with the video table fixed.
        Uri media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = contentResolver.query(media, projection, "_id = ?", new String[]{"" + id}, null);
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    try {
                        File file = new File(cursor.getString(0));

                        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
                        byte[] buffer = new byte[8192];
                        int count = 0;

                        outputStream = new BufferedOutputStream(socket.getOutputStream());
                        outputStream.write("HTTP/1.0 200 \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("Content type: application/octet-stream \r\n".getBytes(Charset.forName("UTF-8")));
                        outputStream.write("\r\n".getBytes(Charset.forName("UTF-8")));

                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        outputStream.close();
                        return "200ok";
                    } catch (IOException e) {
                        Log.e("kiro>", "file error :(" + e);
                    }
                    catch (Exception e){
                        Log.e("kiro>", "unknown exception!");
                    }
                } else
                    return "err404";
            }finally {
                cursor.close();
            }

        }else {
            return "err404";
        }
        return "err500";
    }


    /**
     * takes file id and sends a preview image to client
     * this method reduces the image to a 220x200 thumbnail, compresses it as jpeg (quality 80)
     * and sends it base64 encoded, then recycles the bitmap
     *
     * @param mediaStoreId - android mediastore id
     */
    public String imgprev(int mediaStoreId, Socket socket) {
        Bitmap imgTobeResized;
        Bitmap resultedBitmap;
        ByteArrayOutputStream tempByteArrOs;
        byte[] tempByteArr;

        // Previews are looked up in the images table only.
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = contentResolver.query(media, projection, "_id = ?", new String[]{"" + mediaStoreId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    File file = new File(cursor.getString(0));

                    try {
                        imgTobeResized = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // A file that is no picture decodes to null.
                        if (imgTobeResized == null)
                            return "err500";
                        // Scales and center-crops the decoded picture to exactly 220 pixels wide
                        // by 200 high.
                        resultedBitmap = ThumbnailUtils.extractThumbnail(imgTobeResized, 220, 200);
                        tempByteArrOs = new ByteArrayOutputStream();
                        // The JPEG at quality 80 is built fully in memory before anything is sent.
                        resultedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, tempByteArrOs);
                        tempByteArr = tempByteArrOs.toByteArray();

                        ByteArrayInputStream inputStream = new ByteArrayInputStream(tempByteArr);
                        byte[] buffer = new byte[8192];
                        int count = 0;

                        // No HTTP header is written here; the client receives only Base64 text,
                        // which Base64.DEFAULT breaks into lines of 76 characters.
                        Base64OutputStream base64OutputStream = new Base64OutputStream(socket.getOutputStream(), Base64.DEFAULT);

                        while ((count = inputStream.read(buffer)) != -1) {
                            base64OutputStream.write(buffer, 0, count);
                        }

                        // The thumbnail is recycled once its JPEG bytes have been copied out.
                        resultedBitmap.recycle();
                        tempByteArrOs.close();

                        base64OutputStream.flush();
                        // Closing the Base64 stream writes the final padding and closes the
                        // socket's output stream.
                        base64OutputStream.close();
                        inputStream.close();

                        base64OutputStream.close();

                        Log.i("kiro>", "sending file!");
                        return "200ok";
                    } catch (FileNotFoundException e) {
                        Log.e("kiro>", "" + e);
                    } catch (IOException e) {
                        Log.e("kiro>", e + "io: ");
                    }
                } else
                    return "err404";
            } finally {
                cursor.close();
            }
        } else {
            return "err404";
        }
        return "err500";
    }

    /**
     * create a folder
     *
     * @param path - destination to create
     */
    public String createFolder(String path) {
        File file = new File(path);
        // getParent gives null for a path without a separator, and new File(null) throws
        // NullPointerException, so path must name a parent directory.
        File parentDir = new File(file.getParent());
        if (!parentDir.exists()) {
            return "err404";
        }
        if (!parentDir.canRead()) {
            return "err403";
        }
        if (!parentDir.canWrite()) {
            return "err403";
        }

        // mkdir creates only the last element; an existing folder of that name makes it fail with
        // err500.
        if (file.mkdir()) {

            // On success the reply looks like {"date":<lastModified in ms>,"size":<length>}; a
            // JSON error is logged and the object is returned as far as it was filled.
            JSONObject jsonObject = new JSONObject();
            //add date, size to json
            try {
                jsonObject.put("date", file.lastModified());
                jsonObject.put("size", file.length());
            } catch (JSONException e) {
                Log.e("kiro>", "json new folder! " + e);
            }

            return jsonObject.toString();
        } else {
            return "err500";
        }


    }

    /**
     * remove a folder
     *
     * @param path - destination to remove
     */
    public String removeFolder(String path) {
        File src = new File(path);
        // Directories are emptied depth first by calling this method on each child; e.g. for /a
        // holding b.txt, the call on /a/b.txt returns true, then /a itself is deleted.
        if (src.isDirectory()) {

            String[] children = src.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = removeFolder(new File(src, children[i]).getPath()).equals("true");
                // The first child that does not return true stops the walk with err500, and
                // deletions already done stay done.
                if (!success) {
                    // Deletion failed
                    return "err500";
                }
            }
            // A directory can be deleted only once it is empty, which the loop above brings about.
            if (src.delete()) {
                return "true";
            } else {
                return "err500";
            }
        } else {
            // A missing path is not a directory, so it ends up here and is answered with err404.
            if (!src.exists()) {
                return "err404";
            }
            if (!src.canRead()) {
                return "err403";
            }
            if (!src.canWrite()) {
                return "err403";
            }
            if (src.delete()) {
                return "true";
            } else {
                return "err500";
            }
        }

    }


    /**
     * Rename a file in dest_filePath pass name include its extension
     *
     * @param dest_filePath - path to the file to be renamed
     * @param newFilename   - new filename include its extension
     */
    public String renameFile(String dest_filePath, String newFilename) {
        File old_file = new File(dest_filePath);
        // getParent has the same null rule as in createFolder.
        File new_parentDir = new File(old_file.getParent());
        if (!new_parentDir.exists()) {
            return "err404";
        }
        if (!new_parentDir.canRead()) {
            return "err403";
        }
        if (!new_parentDir.canWrite()) {
            return "err403";
        }
        // The new name is joined to the old parent, so the file stays in its folder:
        // /sdcard/x/a.txt with b.txt becomes /sdcard/x/b.txt.
        if (old_file.renameTo(new File(new_parentDir + File.separator + newFilename))) {
            // Success here is reported as ok, not the true that the removal methods return.
            return "ok";
        } else {
            return "err500";
        }
    }

}
