/*
 * Read side of a connection, which hands out input as a DataInputStream.
 */
package http;

import java.io.DataInputStream;
import java.io.IOException;

public interface InputConnection extends Disconnectable {

	DataInputStream openDataInputStream()  throws IOException;
}
