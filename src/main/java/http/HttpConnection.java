/*
 * Wraps an HttpURLConnection opened from a URL string and exposes it through HttpChannel. The
 * constructor configures the connection from the rwMode bits and the timeout flag. Callers then
 * set headers and method, open streams, read the status and headers, and disconnect. Request
 * headers and method must be set before either stream is opened, because opening a stream connects
 * and HttpURLConnection rejects those changes once connected.
 */
package http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection implements HttpChannel
{
    private HttpURLConnection connection;

    public HttpConnection(String url, int rwMode, boolean timeout)
    {
	URL urlCon;
	try
	{
	    urlCon = new URL(url);

	    URLConnection o = urlCon.openConnection();
	    // An https URL also passes this test, since HttpsURLConnection extends HttpURLConnection.
	    // A URL that cannot be parsed or opened throws, with its cause.
	    if (o instanceof HttpURLConnection)
	    {
		this.connection = (HttpURLConnection) o;
	    }

	}
	catch (Exception e)
	{
	    throw new IllegalArgumentException(e);
	}
	// The connect timeout is 30000 ms, which is 30 seconds; without the flag the platform default
	// applies.
	if (timeout)
	{
	    connection.setConnectTimeout(30000);
	}
	// Bit 1 turns on output and bit 2 turns on input, so rwMode 3 (the factory default) enables
	// both and 2 enables input only.
	if ((rwMode & 1) > 0)
	{
	    connection.setDoOutput(true);
	}
	if ((rwMode & 2) > 0)
	{
	    connection.setDoInput(true);
	}
    }

    @Override
    public OutputStream openOutputStream() throws IOException
    {
	// Connecting first does no harm here, since connect does nothing on a connection that is
	// already open.
	connection.connect();
	return connection.getOutputStream();
    }

    @Override
    public String getHeaderField(String headerName)
    {
	return connection.getHeaderField(headerName);
    }

    @Override
    public void setRequestHeader(String headerName, String value)
    {
	connection.setRequestProperty(headerName, value);
    }

    @Override
    public String getHost()
    {
	// Stays null if reading the URL fails.
	String myHost = null;
	try
	{
	    URL url = this.connection.getURL();
	    myHost = url.getHost();
	}
	catch (Exception e)
	{
	    ;
	}
	return myHost;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException
    {
	connection.setRequestMethod(method);
	// doOutput would turn a GET into a POST
	if (method.equals("GET")) connection.setDoOutput(false);
    }

    @Override
    public int getPort()
    {
	// 80 is returned only if reading the URL throws; a URL with no explicit port makes URL.getPort
	// return -1.
	int myPort = 80;
	try
	{
	    URL url = this.connection.getURL();
	    myPort = url.getPort();
	}
	catch (Exception e)
	{
	    ;
	}
	return myPort;
    }

    @Override
    public int getResponseCode() throws IOException
    {
	return connection.getResponseCode();
    }

    @Override
    public long getContentLength()
    {
	// -1 when the response gives no length.
	return connection.getContentLength();
    }

    public InputStream openInputStream() throws IOException
    {
	connection.connect();
	return connection.getInputStream();
    }

    @Override
    public void disconnect()
    {
	connection.disconnect();
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException
    {
	// Wraps the stream from openInputStream, which connects first.
	return new DataInputStream(openInputStream());
    }
}
