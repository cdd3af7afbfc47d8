/*
 * Runs HttpDownloader on its own thread against a local JDK HttpServer that records each request's
 * method, Content-Type header and body, and answers every request with status 200 and a fixed
 * body. A null body is expected to give a GET, and a body to give a POST sent as
 * application/octet-stream when contentType is 1. The reply is read back from buffer up to
 * bytesRead.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpDownloaderTest {
  private HttpServer server;
  private String seen;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which download reads back through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      seen = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] body = "level=3".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
  }

  @After
  public void stopServer() { server.stop(0); }

  private HttpDownloader download(byte[] body) throws Exception {
    HttpDownloader d = new HttpDownloader();
    d.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores";
    d.contentType = 1;
    d.body = body;
    Thread t = new Thread(d);
    t.start();
    // join waits at most ten seconds, so a download that hangs lets the test reach its asserts
    // instead of blocking.
    t.join(10000);
    return d;
  }

  private static String received(HttpDownloader d) {
    return new String(Arrays.copyOf(d.buffer, d.bytesRead), StandardCharsets.UTF_8);
  }

  @Test
  public void getFetchesTheBody() throws Exception {
    HttpDownloader d = download(null);
    assertEquals(200, d.responseCode);
    assertEquals("level=3", received(d));
    assertTrue(seen.startsWith("GET "));
  }

  @Test
  public void postSendsTheBodyAndFetchesTheAnswer() throws Exception {
    HttpDownloader d = download("name=ABCD".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, d.responseCode);
    assertEquals("level=3", received(d));
    assertEquals("POST application/octet-stream name=ABCD", seen);
  }
}
