/*
 * Creates a player only for names starting with "/", resolved to raw resources. Other names give
 * null, and an unknown resource throws IOException.
 */
package media;

import app.AppController;

import java.io.IOException;

public final class PlayerFactory {
    public static Player createPlayer(String name) throws PlayerException, IOException {
        Player p = null;
        if (name.startsWith("/")) {
            int id = AppController.getRawId(name);
            if (id==0)
                throw new IOException();
            return new AndroidPlayer(id);
        }
        return p;
    }
}
