/*
 * Checks ConnectionFactory.create against a local com.sun HttpServer. GET and POST go over a real
 * socket, and the handler records the method and body, then answers 201 with an "echo " body and
 * an X-Served header. Other schemes are mapped to their connection classes. The server starts
 * before each test and stops after it, on a new free port each time.
 */
package http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sensor.SensorSampler;
import sms.SmsSession;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFactoryTest {
  private HttpServer server;
  private String method, received;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which open() reads back with
    // getAddress().getPort().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      method = ex.getRequestMethod();
      received = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] body = ("echo " + received).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("X-Served", "yes");
      // The response is sent with a fixed length equal to the body's byte count. read depends on
      // this, because it sizes its buffer from getContentLength.
      ex.sendResponseHeaders(201, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
  }

  @After
  public void stopServer() { server.stop(0); }

  private HttpConnection open() {
    return (HttpConnection) ConnectionFactory.create("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
  }

  private static String read(HttpConnection c) throws Exception {
    DataInputStream in = c.openDataInputStream();
    // readFully blocks until the whole buffer is filled. The reported length must therefore be the
    // exact body size: a larger one would wait on a closed stream, and a negative one fails when
    // the array is created.
    byte[] b = new byte[(int) c.getContentLength()];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  @Test
  public void getReadsBodyCodeAndHeader() throws Exception {
    HttpConnection c = open();
    c.setRequestMethod("GET");
    assertEquals(201, c.getResponseCode());
    assertEquals("GET", method);
    assertEquals("yes", c.getHeaderField("X-Served"));
    // A GET sends no body, so the echo is just "echo " with nothing after it.
    assertEquals("echo ", read(c));
    c.disconnect();
  }

  @Test
  public void postSendsBody() throws Exception {
    HttpConnection c = open();
    c.setRequestMethod("POST");
    OutputStream out = c.openOutputStream();
    out.write("name=ABCD".getBytes(StandardCharsets.UTF_8));
    out.close();
    assertEquals(201, c.getResponseCode());
    assertEquals("POST", method);
    assertEquals("echo name=ABCD", read(c));
    c.disconnect();
  }

  @Test
  public void schemesRouteToTheirConnections() {
    Disconnectable[] all = {
      ConnectionFactory.create("https://127.0.0.1/x"),
      ConnectionFactory.create("sms:+15550100"),
      ConnectionFactory.create("sensor:orientation")
    };
    assertTrue(all[0] instanceof HttpsConnection);
    assertTrue(all[1] instanceof SmsSession);
    assertTrue(all[2] instanceof SensorSampler);
    // Each created connection is disconnected, including the ones no request was made on.
    for (Disconnectable d : all) d.disconnect();
  }
}
