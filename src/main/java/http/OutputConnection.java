/*
 * Write side of a connection, which hands out a raw OutputStream.
 */
package http;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Disconnectable {

	public OutputStream openOutputStream() throws IOException;
}
