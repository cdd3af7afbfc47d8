package Norlania.FurryLegends;

import http.ConnectionFactory;
import http.HttpChannel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

// HttpDownloader.java - background HTTP GET/POST downloader
//
// Runs an HTTP connection as a Runnable so network i/o can happen
// off the main game loop.
//
// supports GET (download-only) and POST (download-with-body).
// on a 3xx response the Location header is taken as the new url.
// reads the response body into a growable byte buffer.
//
// connection lifecycle: connect() opens the HttpConnection,
// then run() opens a DataInputStream and reads the body
// either by known content-length or by one-byte-at-a-time stream reads.
// the receiving/bytesRead/contentLength fields track read progress
// so other game code can know the size of the content.
public class HttpDownloader implements Runnable {
    public static GameCanvas currentScreen;

    // request content type: 0 = any, 1 = application/octet-stream,
    // 2 = application/x-www-form-urlencoded
    public int contentType;
    public String url;
    // POST body (null for GET requests)
    public byte[] body;
    // the accumulating response bytes (growable by 1024 bytes when needed)
    public byte[] buffer;
    public int responseCode;
    // total bytes read so far
    public int bytesRead;
    public int contentLength;

    // thread lifecycle flags
    public boolean cancelled;
    // when true, the download is in the read loop
    public boolean receiving;

    public Thread worker;
    public HttpChannel connection;
    public DataInputStream input;

    // nulls the static screen reference
    public static void clearCurrent() {
        currentScreen = null;
    }

    // signals cancellation and closes the connection
    public void cancel() {
        cancelled = true;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // ignore - best-effort disconnection
            }

            connection = null;
        }

    }

    // called when the download finishes - cleans up
    public void finish() {
        cancel();
        worker = null;
    }

    // sets request headers based on the request type
    //
    //   0 - content type */*
    //   1 - content type application/octet-stream
    //   2 - content type application/x-www-form-urlencoded
    public void setRequestHeaders() {
        switch (contentType) {
            case 0:
                connection.setRequestHeader("Content-Type", "*/*");
                connection.setRequestHeader("Accept", "*/*");
                break;
            case 1:
                connection.setRequestHeader("Content-Type",
                        "application/octet-stream");
                connection.setRequestHeader("Accept", "*/*");
                break;
            case 2:
                connection.setRequestHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestHeader("Accept", "*/*");
                break;
        }

    }

    // opens the connection, sets headers, sends the body if any,
    // and handles 3xx redirect responses
    public void connect() {
        if (url != null) {
            for (int redirectAttempt = 0; !cancelled && redirectAttempt < 1;
                    redirectAttempt++) {
                try {
                    connection = (HttpChannel) ConnectionFactory.create(url);
                    connection.setRequestHeader("User-Agent", "bedrock");
                    connection.setRequestHeader("Content-Language", "en-UK");
                    connection.setRequestHeader("Connection", "close");

                    if (body != null) {
                        connection.setRequestMethod("POST");
                        setRequestHeaders();
                        connection.setRequestHeader("Content-Length",
                                String.valueOf(body.length));
                        OutputStream out = connection.openOutputStream();
                        out.write(body);
                        out.close();
                    } else {
                        connection.setRequestMethod("GET");
                    }

                    responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case 301:
                        case 302:
                        case 303:
                        case 307:
                            // 3xx redirect - extract the Location header
                            // and prefix a relative one with the original host/port
                            url = connection.getHeaderField("Location");
                            if (url != null &&
                                    url.indexOf("/") == 0) {
                                url = "http://" +
                                        connection.getHost() + ":" +
                                        connection.getPort() + url;
                            }

                            // close this connection and reset the attempt counter
                            connection.disconnect();
                            redirectAttempt = -1;
                            break;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    // any error during connection - cancel
                    cancel();
                }
            }
        }
    }

    // the main download body.
    @Override
    public void run() {
        // connect() may leave connection=null if cancelled
        connect();

        if (connection != null) {
            // open the input stream - on failure input stays null
            try {
                input = connection.openDataInputStream();
            } catch (IOException e) {
            }

            if (input != null) {
                // declared content length (0 or less if unknown)
                contentLength = (int) connection.getContentLength();

                try {
                    if (contentLength > 0) {
                        // known content-length - allocate the buffer
                        // and read until it is full
                        buffer = new byte[contentLength];
                        receiving = true;

                        do {
                            synchronized (buffer) {
                                int n = input.read(buffer, bytesRead,
                                        contentLength - bytesRead);

                                if (n > 0) {
                                    bytesRead += n;
                                } else {
                                    // end of stream or error
                                    cancelled = true;
                                }
                            }
                            // continue if more bytes remaining and not cancelled
                        } while (bytesRead < contentLength && !cancelled);

                    } else {
                        // unknown content-length - read byte by byte,
                        // growing the buffer by 1024 bytes when full
                        buffer = new byte[1024];
                        receiving = true;

                        // reading stops at the end of the stream (-1)
                        int b;
                        while ((b = input.read()) >= 0 && !cancelled) {
                            synchronized (buffer) {
                                // grow the buffer when it fills up using a
                                // fixed 1024-byte growth increment
                                if (bytesRead >= buffer.length) {
                                    byte[] newBuf =
                                            new byte[bytesRead + 1024];
                                    System.arraycopy(buffer, 0, newBuf,
                                            0, buffer.length);
                                    buffer = newBuf;
                                }

                                buffer[bytesRead++] = (byte) b;
                            }
                        }
                    }
                } catch (IOException e) {
                    // read error - fall through to finish()
                }
            }
        }

        finish();
    }
}
