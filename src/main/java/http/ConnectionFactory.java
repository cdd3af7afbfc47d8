/*
 * Chooses a Disconnectable by the URL scheme: http and https get their connection classes, sensor
 * and sms go to SensorSampler and SmsSession, and any other scheme yields null.
 */
package http;

import sensor.SensorSampler;
import sms.SmsSession;

public class ConnectionFactory
{

    public static Disconnectable create(String url)
    {
	// 3 sets both the output bit (1) and the input bit (2).
	int rwMode = 3;
	boolean timeout = false;
	return create(url, rwMode, timeout);
    }

    public static Disconnectable create(String url, int rwMode, boolean timeout)
    {
	// The scheme is the text before the first colon and is compared case-sensitively; a URL
	// without a colon makes substring throw StringIndexOutOfBoundsException.
	int colonIndex = url.indexOf(':');
	String protocol = url.substring(0, colonIndex);
	Disconnectable disc = null;
	if (protocol.equals("http"))
	{
	    disc = new HttpConnection(url, rwMode, timeout);
	}
	else if (protocol.equals("https"))
	{
	    disc = new HttpsConnection(url, rwMode, timeout);
	}
	else if(protocol.equals("sensor"))
	{
		disc = new SensorSampler(url,rwMode, timeout);
	}
	else if (protocol.equals("sms"))
	{
		disc = new SmsSession(url,rwMode, timeout);
	}
	return disc;

    }

}
