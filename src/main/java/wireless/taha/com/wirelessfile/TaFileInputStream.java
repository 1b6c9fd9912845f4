/*
 * Receives one file over TCP on a background thread. ReceiveFileTask connects to a fixed host and
 * port and copies the socket's bytes into a local file until the stream ends. It returns 0, or -1
 * if any exception is thrown. onPostExecute runs on the main thread and ends the process when the
 * result is -1.
 */
package wireless.taha.com.wirelessfile;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

public class TaFileInputStream {


    class ReceiveFileTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPostExecute(Integer ans) {
            if (ans == -1)
                System.exit
                        (0);
        }


        @Override
        protected Integer doInBackground(Void... none) {


            try {
                Socket socket = new Socket("192.168.198.1", 8901);
                BufferedInputStream datain;
                int c;
                datain = new BufferedInputStream(socket.getInputStream());
                byte[] barray = new byte[1024];
                String loc = Environment.DIRECTORY_DOWNLOADS;
                FileOutputStream fos = new FileOutputStream(new File(loc));
                // Each read returns up to 1024 bytes, or -1 once the sender closes the connection.
                // Only c bytes are written, so a final read of 300 bytes writes exactly 300.
                while ((c = datain.read(barray, 0, barray.length)) != -1) {
                    fos.write(barray, 0, c);
                }
                fos.close();
                System.out.println("File received");
                socket.close();

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 0;
        }
    }


}
