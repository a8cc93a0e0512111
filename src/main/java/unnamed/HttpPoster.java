package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asynchronous HTTP POST client: each call to post() spawns a worker thread
 * that sends the body, downloads the reply and buffers it for later polling
 * via getServerReply(). close() drops the request under way.
 */
public final class HttpPoster implements Runnable {

    // HTTP verb and MIME type of the request
    private final String METHOD_POST = "POST";
    private final String CONTENT_TYPE_TEXT = "text/*";

    private Thread thread = null;

    private String url = "";
    private String content ="";

    private String serverReply = null;

    // True while a request is in progress; blocks a new post() until it completes
    public volatile boolean running = false;

    public int length;
    public boolean fixedLength = false;

    /**
     * Returns false without sending when a request is still running; the caller must poll running
     * or getServerReply.
     */
    public final synchronized boolean post(String url, String message) {
        // Starts the thread and submits the HTTP POST

        if  (!running) {

            // Set data for thread run
            running = true;
            this.url = url;
            this.content = message;

            thread = new Thread(this);
            thread.start();


            return true;
        }

        else return false;   // thread already running

    }


    public final synchronized void close() {

        // Drop the thread reference
        try {
            thread = null;
        }
        catch(Exception ex) {
        }


        // Unlock the submit button
        running = false;

    }



    public final synchronized String getServerReply() {

        // While a request runs this gives null; after it, the reply is returned once and cleared,
        // so a second call gives null.
        if (!running) {
            String temp = serverReply;
            serverReply = null;

            return temp;
        }


        else return null;
    }


    public final void run() {

        doPost();

    }


    private void doPost() {
        int ch;
        ByteArrayOutputStream bb = null;
        // This request's own connection and reply: a request dropped by close() may still run
        // beside the next one.
        HttpConnection con = null;
        InputStream is = null;
        String reply = null;

        try {
            // Also set by post before the thread starts, so there is no window where running reads
            // false.
            running = true;

            con = (HttpConnection)Connector.open(url);
            byte[] mes = content.getBytes();

            // Format a HTTP header to the outgoing connection
            con.setRequestMethod(METHOD_POST);
            con.setRequestProperty("Content-Type", CONTENT_TYPE_TEXT);

            // push the body to the stream
            OutputStream out = con.openOutputStream();
            out.write(mes);

            out.close();

            is = con.openInputStream();

            // request the length of the reply (-1 when unknown)
            this.length = (int)con.getLength( );

            bb = new ByteArrayOutputStream();

            // read exactly the announced length
            if (length != -1) {
                fixedLength = true;

                for (int i = 0; i < length && (ch = is.read()) != -1; i++) {
                    bb.write(ch);
                }

            }
            // if there is no length, read up to the end of the stream
            else {
                fixedLength = false;

                while ((ch = is.read()) != -1) {
                    bb.write(ch);
                }

            }

            reply = bb.toString();

            is.close();
            bb.close();
            con.close();


        }
        catch (Exception ex) {
            // On any failure the reply is null, what was opened is closed, and running still drops
            // to false below.
            reply = null;
            try {
                is.close();
            }
            catch (Exception e) {
            }
            try {
                con.close();
            }
            catch (Exception e) {
            }
        }

        // Only the request that is still the current one hands on its reply and ends running
        synchronized (this) {
            if (thread == Thread.currentThread()) {
                serverReply = reply;
                running = false;
            }
        }

    }



}
