/*
 * Receives an upload from a socket and stores it as a new file at the path given at construction.
 * retrieveFile checks that the parent folder exists and can be read and written, creates the file,
 * then copies bytes from the socket until the sender ends the stream. It returns true on success,
 * err404 or err403 for a bad parent folder, and err500 for an existing file or an I/O error.
 */
package wireless.taha.com.wirelessfile;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TaReceiveFile {

    /**
     * Full target path, including the file name.
     */
    String path;

    public TaReceiveFile(String path) {
        this.path = path;
    }

    public String retrieveFile(Socket socket) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        File file = new File(path);
        Log.i("kiro>", "new file request in: " + path);
        byte[] buff;

        // The path must have a parent part, or new File(null) throws NullPointerException.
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
        try {


            if (file.createNewFile()) {
                Log.i("kiro>", "file created");
                inputStream = socket.getInputStream();

                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                buff = new byte[1024];
                int count = 0;
                // No length is sent, so the copy runs until read returns -1 when the sender closes
                // its side.
                while ((count = inputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                // The socket is closed here once the file has been written.
                socket.close();
            } else {
                // A file already there is kept, and the upload fails.
                return "err500";
            }

        } catch (IOException e) {
            Log.e("kiro>", "" + e);
            return "err500";
        }

        return "true";

    }
}
