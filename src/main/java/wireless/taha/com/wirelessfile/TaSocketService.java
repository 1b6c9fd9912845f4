/*
 * Runs a small HTTP-style file server inside a bound service: onCreate opens the listening socket
 * and an accept thread, and each accepted connection gets its own thread running serve. serve
 * reads the request line, keeps only the Content-Length header, splits the target into a command
 * and a decoded query map, and passes them with a length-capped Body to answer. answer sends file
 * and media commands on to storage. Commands that stream write straight to the socket and close
 * it; any other result is a string that serve hands to TaOutputStream. The storagePermission flag
 * is the one piece of state shared between the binding activity's thread and the connection
 * threads.
 */
package wireless.taha.com.wirelessfile;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file server. While the service runs it listens on port 2402 and answers each connection on
 * a thread of its own: "GET|POST /COMMAND?key=value&..." with URL-encoded values. Storage
 * commands answer err403 until MyActivity passes the storage permission on; an unknown command
 * answers err404. Answers that are not a stream go through TaOutputStream.
 */
public class TaSocketService extends Service {
    static final int PORT=2402;
    /**
     * Handed out by onBind; a client in the same process casts it to LocalBinder to reach this
     * instance.
     */
    private final IBinder binder=new LocalBinder();
    /**
     * Volatile because the activity sets it on its own thread while connection threads read it in
     * answer; it starts false, so storage commands are refused until it is set.
     */
    volatile boolean storagePermission;
    private ServerSocket serverSocket;
    private TaFileSystem taFileSystem;
    private AppsManager appsManager;

    public class LocalBinder extends Binder {
        TaSocketService getService() {
            return TaSocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taFileSystem=new TaFileSystem(this);
        appsManager=new AppsManager(this);
        try {
            // Opening the port can fail, for example when another server already listens on 2402;
            // then the error is logged and no accept thread starts, so the service stays up but
            // answers nothing.
            serverSocket=new ServerSocket(PORT);
        } catch (IOException e) {
            Log.e("kiro>", "" + e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops until accept throws, which happens when onDestroy closes serverSocket;
                    // that exception ends the thread with the "server stopped" log.
                    while (true) {
                        final Socket socket=serverSocket.accept();
                        // One thread per connection, so a long download or stream does not hold up
                        // accepting the next client.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    Log.i("kiro>", "server stopped");
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // serverSocket stays null when onCreate could not open the port.
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            Log.e("kiro>", "" + e);
        }
    }

    /**
     * MyActivityTest shows the activity passing a granted storage permission in here; because the
     * field is volatile, connection threads see the change on their next request.
     */
    public void setStoragePermission(boolean storagePermission) {
        this.storagePermission=storagePermission;
    }

    /**
     * Any exception, such as a malformed number in the query or a client that hangs up, is logged,
     * and the finally block closes the socket in every case, so a connection never outlives its
     * request.
     */
    void serve(Socket socket) {
        try {
            InputStream in=new BufferedInputStream(socket.getInputStream());
            // The request line splits on spaces: "GET /list?path=%2Fsdcard HTTP/1.1" gives method,
            // target and protocol.
            String[] request=readLine(in).split(" ");
            long length=0;
            // Headers end at the first empty line; readLine also returns an empty string at end of
            // stream, so a truncated request ends the loop instead of spinning.
            for (String header=readLine(in); !header.isEmpty(); header=readLine(in)) {
                // The prefix "content-length:" is 15 characters, so substring(15) keeps the value:
                // "Content-Length: 1024" yields 1024. A missing header leaves length 0 and the
                // body reads as empty; a non-numeric value throws and the request is dropped.
                if (header.toLowerCase(Locale.US).startsWith("content-length:"))
                    length=Long.parseLong(header.substring(15).trim());
            }
            // A request line with no target falls back to "/", the index page.
            String target=request.length > 1 ? request[1] : "/";
            int question=target.indexOf('?');
            Map<String, String> query=new HashMap<>();
            if (question >= 0) {
                // Pairs without "=" are dropped, a later duplicate key replaces an earlier one,
                // and URLDecoder turns "+" into a space: "path=%2Fsdcard%2Fa.txt&name=b.txt"
                // yields path "/sdcard/a.txt" and name "b.txt".
                for (String pair : target.substring(question + 1).split("&")) {
                    String[] keyValue=pair.split("=", 2);
                    if (keyValue.length == 2)
                        query.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
                target=target.substring(0, question);
            }
            // The body is wrapped so that reading it stops after length bytes even though the
            // connection stays open for the answer.
            String answer=answer(target, query, socket, new Body(in, length));
            // Streams write their own answer and close the socket.
            if (!socket.isClosed())
                new TaOutputStream(socket, answer);
        } catch (Exception e) {
            Log.e("kiro>", "" + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("kiro>", "" + e);
            }
        }
    }

    private String answer(String command, Map<String, String> query, Socket socket, InputStream body) throws IOException, JSONException {
        switch (command) {
            case "/":
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole asset as one token.
                try (Scanner page=new Scanner(getAssets().open("index.html"), "UTF-8")) {
                    return page.useDelimiter("\\A").next();
                }
            case "/info":
                return new HeaderInfo(false).jsoninfo;
            case "/apps":
                return appsManager.getInstalledApps();
            case "/apps/count":
                return "" + appsManager.getAppsCount();
            case "/list": case "/download": case "/upload": case "/mkdir": case "/remove": case "/rename":
            case "/media": case "/media/download": case "/media/rename": case "/media/remove":
            case "/audio": case "/video": case "/preview":
                // All storage commands share this one check; without the flag nothing in storage
                // runs.
                return storagePermission ? storage(command, query, socket, body) : "err403";
            default:
                return "err404";
        }
    }

    private String storage(String command, Map<String, String> query, Socket socket, final InputStream body) throws IOException, JSONException {
        // Absent values become null for path and 0 for type and id; a type or id that is not an
        // integer makes parseInt throw, which serve logs before closing the connection with no
        // answer.
        String path=query.get("path");
        int type=number(query.get("type")), id=number(query.get("id"));
        switch (command) {
            case "/list":
                // With no path the listing starts at the external storage root.
                return listFolder(new File(path == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : path));
            case "/download":
                return taFileSystem.downloadFile(path, socket);
            case "/upload":
                // TaReceiveFile reads its socket to the end and closes it: here the end is the
                // body's last byte, and the answer still goes to the real socket.
                String received=new TaReceiveFile(path).retrieveFile(new Socket() {
                    @Override
                    public InputStream getInputStream() {
                        return body;
                    }

                    @Override
                    public synchronized void close() {
                    }
                });
                // Whatever TaReceiveFile left unread of the body is read and dropped, so the
                // answer is written only after the whole request has been consumed.
                byte[] rest=new byte[8192];
                while (body.read(rest) != -1);
                return received;
            case "/mkdir":
                return taFileSystem.createFolder(path);
            case "/remove":
                return taFileSystem.removeFolder(path);
            case "/rename":
                return taFileSystem.renameFile(path, query.get("name"));
            case "/media":
                return listMedia(type);
            case "/media/download":
                return taFileSystem.downloadMediaStore(type, id, socket);
            case "/media/rename":
                return taFileSystem.renameMediaStoreItem(type, id, query.get("title"), query.get("artist"));
            case "/media/remove":
                return taFileSystem.removeMediaStoreItem(type, id);
            case "/audio":
                return taFileSystem.audiostream(id, socket);
            case "/video":
                return taFileSystem.videostream(id, socket);
            case "/preview":
                // imgprev sends only the base64 body, so the status line goes first; an error code
                // is the body, and then the answer is complete.
                OutputStream out=socket.getOutputStream();
                out.write("HTTP/1.0 200\r\n\r\n".getBytes("UTF-8"));
                String preview=taFileSystem.imgprev(id, socket);
                // imgprev may already have closed the socket, in which case nothing more is
                // written.
                if (!socket.isClosed())
                    out.write(preview.getBytes("UTF-8"));
                // Closing here makes serve see isClosed and skip writing the returned string a
                // second time.
                socket.close();
                return preview;
            default:
                return "err404";
        }
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * JSON of a folder: its path, and per entry name, whether a folder, size and date.
     */
    private String listFolder(File folder) throws JSONException {
        // listFiles returns null for a path that is not a listable folder: an existing one, such
        // as a plain file or an unreadable folder, answers err403, a missing one err404.
        File[] files=folder.listFiles();
        if (files == null)
            return folder.exists() ? "err403" : "err404";
        JSONArray entries=new JSONArray();
        // size comes from length() in bytes and date from lastModified() in milliseconds since the
        // epoch.
        for (File file : files)
            entries.put(new JSONObject().put("name", file.getName()).put("folder", file.isDirectory())
                    .put("size", file.length()).put("date", file.lastModified()));
        return new JSONObject().put("path", folder.getAbsolutePath()).put("files", entries).toString();
    }

    /**
     * JSON of the media store's items of a type (audio=1 video=2 img=3): id, title and, for
     * audio, artist.
     */
    private String listMedia(int type) throws JSONException {
        // Any type other than 1 or 2, including 0 from a missing type parameter, lists images.
        Uri media=type == 1 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection=type == 1 ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.ARTIST}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE};
        Cursor cursor=getContentResolver().query(media, projection, null, null, null);
        if (cursor == null)
            return "err404";
        JSONArray items=new JSONArray();
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position in projection order: 0 is _ID, 1 TITLE and, for
                // audio, 2 ARTIST.
                JSONObject item=new JSONObject().put("id", cursor.getInt(0)).put("title", cursor.getString(1));
                if (type == 1)
                    item.put("artist", cursor.getString(2));
                items.put(item);
            }
        } finally {
            // The cursor is closed even when a JSON put throws.
            cursor.close();
        }
        return items.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line=new StringBuilder();
        // Bytes are read one at a time and cast straight to char, so each byte becomes one
        // character; "\r" is dropped so "\r\n" and "\n" endings both work, and end of stream
        // returns what was read so far.
        for (int c=in.read(); c != -1 && c != '\n'; c=in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    /**
     * A request's body: it ends after Content-Length bytes, while the client waits for the answer.
     */
    private static class Body extends FilterInputStream {
        /**
         * Body bytes not yet read; at 0 or below every read reports end of stream.
         */
        private long left;

        Body(InputStream in, long length) {
            super(in);
            left=length;
        }

        @Override
        public int read() throws IOException {
            // The single-byte read goes through the bulk read so the count is kept in one place;
            // the mask turns a byte such as -1 into 255 so it is not mistaken for end of stream.
            byte[] one=new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (left <= 0)
                return -1;
            // Asking for at most left bytes keeps the read from blocking on data the client will
            // never send: with 8192 requested and 100 left, only 100 are asked for. The cast
            // cannot overflow because the minimum is never above count.
            int read=super.read(buffer, offset, (int) Math.min(count, left));
            // A -1 from a connection that ends early leaves left unchanged.
            if (read > 0)
                left-=read;
            return read;
        }
    }
}
