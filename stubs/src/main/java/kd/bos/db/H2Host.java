// Stand-in for the host platform's database runtime (not the real platform): one embedded H2 database serving DB and the ORM helpers.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import org.h2.tools.RunScript;

/**
 * Stand-in only. Every database use synchronizes on this class, so the one connection is used by one thread at a time.
 */
public final class H2Host {

    public static final String URL = "jdbc:h2:mem:aiqa_host;DB_CLOSE_DELAY=-1";

    private static final String[] SCRIPTS = {"aiqa-schema.sql", "host-schema.sql", "host-data.sql"};

    private static Connection connection;

    private static boolean booted;

    private H2Host() {
    }

    /**
     * (Re)creates the database from scratch by running the schema and data scripts, and forgets the cached entity types.
     */
    public static synchronized void boot() {
        booted = false;
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL);
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("H2 boot failed: " + e.getMessage(), e);
        }
        for (String script : SCRIPTS) {
            InputStream in = H2Host.class.getClassLoader().getResourceAsStream(script);
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + script);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(connection, reader);
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("H2 boot failed in " + script + ": " + e.getMessage(), e);
            }
        }
        DynamicObjectType.clearCache();
        booted = true;
    }

    /**
     * The shared connection; boots the database on first use.
     */
    public static synchronized Connection connection() {
        if (!booted) {
            boot();
        }
        return connection;
    }
}
