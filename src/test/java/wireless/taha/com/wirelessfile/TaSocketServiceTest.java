/*
 * Checks the HTTP commands end to end through a plain socket to the service's port. Each test gets
 * a temporary folder as the phone's storage holding a text file, an MP3, an MP4 and a PNG, a media
 * provider that indexes them, and a freshly created service with storage permission. The helpers
 * cut off the status line and headers, insist on a 200 status, and hand back the body as bytes or
 * UTF-8 text for the JSON checks. The service is destroyed after each test.
 */
package wireless.taha.com.wirelessfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import mediastore.MediaProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The browser's commands, through a real socket on the running service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaSocketServiceTest {
    /**
     * A fresh folder per test, deleted afterwards, so files created or removed by one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();
    private ServiceController<TaSocketService> service;
    private File root, song, clip, photo;

    @Before
    public void startServer() throws Exception {
        root = phone.getRoot();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());
        song = write(new File(phone.newFolder("Music"), "song.mp3"), 20000);
        clip = write(new File(phone.newFolder("DCIM"), "clip.mp4"), 30000);
        photo = new File(root, "DCIM/photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The provider indexes storage when it is created, so the files above must already exist:
        // song.mp3 becomes an audio row, clip.mp4 a video row, photo.png an image row, and
        // notes.txt none.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        service = Robolectric.buildService(TaSocketService.class).create();
        // Tests run with the permission granted; refusals turns it off to check the err403
        // answers.
        service.get().setStoragePermission(true);
    }

    @After
    public void stopServer() {
        service.destroy();
    }

    private static File write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // A varying byte pattern, so a truncated or shifted copy fails the comparison; for example
        // i = 9 gives 279, which wraps to 23.
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Sends a request and returns the whole answer: status line, headers and body. */
    private static byte[] send(String request, byte[] body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TaSocketService.PORT)) {
            // A server that never answers makes the read fail after ten seconds instead of hanging
            // the test.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            // Reads until end of stream, so the answer is complete only once the server closes the
            // connection.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer))
                answer.write(buffer, 0, count);
            return answer.toByteArray();
        }
    }

    private static byte[] bodyOf(String target) throws Exception {
        byte[] answer = send("GET " + target + " HTTP/1.1\r\nHost: phone\r\n\r\n", new byte[0]);
        // ISO-8859-1 maps every byte to one char, so indexes found in the text are byte offsets
        // into the answer.
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("HTTP/1.0 200"));
        // The body starts after the first blank line: four bytes past the start of the first CRLF
        // CRLF.
        return Arrays.copyOfRange(answer, text.indexOf("\r\n\r\n") + 4, answer.length);
    }

    private static String get(String target) throws Exception {
        return new String(bodyOf(target), StandardCharsets.UTF_8);
    }

    @Test
    public void pageAndDeviceInfo() throws Exception {
        String page = get("/");
        // The page must mention each command wrapped in single quotes.
        for (String command : new String[]{"/info", "/list", "/download", "/upload", "/mkdir", "/remove", "/rename", "/media",
                "/media/download", "/media/rename", "/media/remove", "/audio", "/video", "/preview", "/apps", "/apps/count"})
            assertTrue(command, page.contains("'" + command + "'"));
        assertEquals("1.9.7", new JSONObject(get("/info")).getString("appversion"));
    }

    @Test
    public void browseDownloadAndUpload() throws Exception {
        JSONObject listing = new JSONObject(get("/list"));
        assertEquals(root.getAbsolutePath(), listing.getString("path"));
        // The root holds notes.txt and the Music and DCIM folders, hence three entries.
        assertEquals(3, listing.getJSONArray("files").length());
        JSONArray music = new JSONObject(get("/list?path=" + root + "/Music")).getJSONArray("files");
        assertEquals("song.mp3", music.getJSONObject(0).getString("name"));
        assertFalse(music.getJSONObject(0).getBoolean("folder"));
        assertEquals(20000, music.getJSONObject(0).getLong("size"));

        assertArrayEquals(Files.readAllBytes(song.toPath()), bodyOf("/download?path=" + song));

        // The upload ends at Content-Length, while the client still waits for the answer.
        byte[] upload = Files.readAllBytes(clip.toPath());
        // The %20 in the path is decoded, so the file lands as copy of clip.mp4, the name the next
        // check reads.
        String answer = new String(send("POST /upload?path=" + root + "/copy%20of%20clip.mp4 HTTP/1.1\r\nContent-Length: "
                + upload.length + "\r\n\r\n", upload), StandardCharsets.UTF_8);
        assertTrue(answer, answer.endsWith("\r\n\r\ntrue"));
        assertArrayEquals(upload, Files.readAllBytes(new File(root, "copy of clip.mp4").toPath()));
        // A file already there is kept, and the upload is reported as failed.
        answer = new String(send("POST /upload?path=" + root + "/notes.txt HTTP/1.1\r\nContent-Length: 3\r\n\r\n", "new".getBytes()),
                StandardCharsets.UTF_8);
        assertTrue(answer, answer.endsWith("\r\n\r\nerr500"));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "notes.txt").toPath())));
    }

    @Test
    public void createRenameAndRemove() throws Exception {
        // mkdir answers with JSON holding a date; %20 again becomes a space.
        assertTrue(new JSONObject(get("/mkdir?path=" + root + "/New%20folder")).has("date"));
        assertTrue(new File(root, "New folder").isDirectory());
        assertEquals("ok", get("/rename?path=" + root + "/notes.txt&name=todo.txt"));
        assertTrue(new File(root, "todo.txt").exists());
        // DCIM now holds clip.mp4, photo.png and a nonempty Trip folder, so remove must delete the
        // whole tree.
        write(new File(phone.newFolder("DCIM", "Trip"), "day1.mp4"), 10);
        assertEquals("true", get("/remove?path=" + root + "/DCIM"));
        assertFalse(new File(root, "DCIM").exists());
    }

    @Test
    public void mediaListsStreamsAndPreview() throws Exception {
        // Type 1 lists audio, 2 video and 3 images; titles are file names without extension, as
        // the provider stored them.
        JSONObject audio = new JSONArray(get("/media?type=1")).getJSONObject(0);
        assertEquals("song", audio.getString("title"));
        assertTrue(audio.has("artist"));
        JSONObject video = new JSONArray(get("/media?type=2")).getJSONObject(0);
        assertEquals("clip", video.getString("title"));
        JSONObject image = new JSONArray(get("/media?type=3")).getJSONObject(0);
        assertEquals("photo", image.getString("title"));

        assertArrayEquals(Files.readAllBytes(clip.toPath()), bodyOf("/media/download?type=2&id=" + video.getInt("id")));
        assertArrayEquals(Files.readAllBytes(song.toPath()), bodyOf("/audio?id=" + audio.getInt("id")));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), bodyOf("/video?id=" + video.getInt("id")));
        // The preview is Base64 text; FF D8 is the JPEG start-of-image marker, so the PNG comes
        // back as JPEG.
        byte[] jpeg = Base64.decode(get("/preview?id=" + image.getInt("id")), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Overwriting the PNG with text leaves its row in place, so the same id now reaches a file
        // that can't be decoded.
        Files.write(photo.toPath(), "not a picture".getBytes());
        assertEquals("err500", get("/preview?id=" + image.getInt("id")));
    }

    @Test
    public void mediaRenameAndRemove() throws Exception {
        int id = new JSONArray(get("/media?type=1")).getJSONObject(0).getInt("id");
        // Title and artist change in one call; spaces arrive as %20.
        assertEquals("true", get("/media/rename?type=1&id=" + id + "&title=Morning%20tune&artist=The%20band"));
        JSONObject audio = new JSONArray(get("/media?type=1")).getJSONObject(0);
        assertEquals("Morning tune", audio.getString("title"));
        assertEquals("The band", audio.getString("artist"));

        assertEquals("true", get("/media/remove?type=1&id=" + id));
        // Removal deletes the file itself as well as its row.
        assertFalse(song.exists());
        assertEquals(0, new JSONArray(get("/media?type=1")).length());
    }

    @Test
    public void installedAppsWithIconsAndCount() throws Exception {
        // An app whose launcher icon is adaptive, not a bitmap.
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = clock.activityInfo.name = "com.example.clock";
        clock.activityInfo.applicationInfo = new ApplicationInfo();
        // The same resource id ties the activity's icon to the drawable registered below for this
        // package.
        clock.activityInfo.icon = 0x7f010001;
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), clock);
        GradientDrawable face = new GradientDrawable();
        face.setColor(Color.BLUE);
        face.setSize(108, 108);
        // Both layers of the adaptive icon are the same 108 by 108 blue shape.
        shadowOf(packages).addDrawableResolution("com.example.clock", 0x7f010001, new AdaptiveIconDrawable(face, face));
        JSONArray apps = new JSONArray(get("/apps"));
        // The clock plus this app itself, which a later check expects in the list.
        assertEquals(2, apps.length());
        for (int i = 0; i < apps.length(); i++) {
            byte[] icon = Base64.decode(apps.getJSONObject(i).getString("icon"), Base64.DEFAULT);
            // Bytes 1 to 3 of the PNG signature read PNG, so every icon, the adaptive one
            // included, must come out as a PNG.
            assertEquals("PNG", new String(icon, 1, 3, StandardCharsets.US_ASCII));
        }
        assertTrue(apps.toString(), apps.toString().contains("\"package\":\"wireless.taha.com.wirelessfile\""));
        // The count answer is the list length as plain text.
        assertEquals(String.valueOf(apps.length()), get("/apps/count"));
    }

    @Test
    public void refusals() throws Exception {
        // A path that doesn't exist and an unknown command both give err404.
        assertEquals("err404", get("/list?path=" + root + "/missing"));
        assertEquals("err404", get("/format"));
        // Without storage permission the file and media commands answer err403, while /info still
        // works.
        service.get().setStoragePermission(false);
        assertEquals("err403", get("/list"));
        assertEquals("err403", get("/media?type=1"));
        assertEquals("1.9.7", new JSONObject(get("/info")).getString("appversion"));
    }
}
