/*
 * A stream connection that also reports the content length of its data.
 */
package http;

public interface SizedConnection extends StreamConnection {

	long getContentLength();

}
