/*
 * Sends one text reply over a socket as a minimal HTTP/1.0 response marked text/xml, all within
 * the constructor: header, blank line and the given list, then the writer is closed and the
 * socket's output stream with it.
 */
package wireless.taha.com.wirelessfile;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class TaOutputStream {
    public TaOutputStream(Socket socket, String list){

        PrintWriter printWriter;
        try {
            printWriter = new PrintWriter(socket.getOutputStream(),true);

            // print writes the exact CRLF line ends; autoflush only acts on println, so the
            // explicit flush below sends the data.
            printWriter.print("HTTP/1.0 200\r\n");
            printWriter.print("Content type: text/xml\r\n");
            printWriter.print("\r\n");
            printWriter.print(list);
            printWriter.flush();


            printWriter.close();
        } catch (IOException e) {
            Log.e("kiro>", "" + e);
        }
    }
}
