/*
 * Adds HTTP request and response access to a sized stream connection: headers, method, host, port
 * and status code.
 */
package http;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpChannel extends SizedConnection
{
    public String getHeaderField(String name);

    public void setRequestHeader(String headerName, String value);

    public String getHost();

    public void setRequestMethod(String method) throws ProtocolException;

    public int getPort();

    public int getResponseCode() throws IOException;
}
