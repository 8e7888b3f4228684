package com.atlassian.database.console.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Host;

/** The plug-in as the host loads it: descriptor, Spring context and console, over HTTP. */
class ConsoleTest {
    /**
     * One client serves every request of every test.
     */
    private static final HttpClient http = HttpClient.newHttpClient();

    @ParameterizedTest
    @CsvSource({"refapp, javax", "refapp, jakarta", "bamboo, javax", "bamboo, jakarta", "conf, javax",
            "conf, jakarta", "crowd, javax", "crowd, jakarta", "jira, javax", "jira, jakarta"})
    void consoleWorksOnTheProductDatabase(final String platformId, final String servletApi) throws Exception {
        // One database name per platform and API pair, so the parameterized runs never share
        // tables.
        final String database = "jdbc:h2:mem:" + platformId + "-" + servletApi;
        // Port 0 lets the system pick a free port, read back through host.port().
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the plain URL used below opens the same data.
        try (Host host = new Host(platformId, servletApi, 0, Set.of("admin"), database + ";DB_CLOSE_DELAY=-1")) {
            final String console = console(host);
            login(console);
            // Three statements go in one request; the result page shows each value in an HTML
            // table cell.
            assertTrue(query(console, "CREATE TABLE PETS(NAME VARCHAR); INSERT INTO PETS VALUES('Rex'); SELECT * FROM PETS")
                    .contains("Rex</td>"));
            // Reading the row directly proves the console wrote to the product database, even
            // though login named jdbc:h2:mem:foreign.
            try (Connection connection = DriverManager.getConnection(database);
                 ResultSet rows = connection.createStatement().executeQuery("SELECT NAME FROM PETS")) {
                assertTrue(rows.next());
                assertEquals("Rex", rows.getString(1));
            }
            final String tree = get(console + "tables.do?jsessionid=x", "admin").body();
            // The tree must show the product URL exactly as the test holds it, without the
            // DB_CLOSE_DELAY setting.
            assertTrue(tree.contains("'database', '" + database + "'"), tree);
            assertTrue(tree.contains("'table', 'PETS'"), tree);

            get(console + "logout.do?jsessionid=x", "admin");
            // A second login after logout must still find the table, so the logout must not close
            // the product database's session.
            login(console);
            assertTrue(query(console, "SELECT * FROM PETS").contains("Rex</td>"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"javax", "jakarta"})
    void onlySystemAdminsReachTheConsole(final String servletApi) throws Exception {
        try (Host host = new Host("refapp", servletApi, 0, Set.of("admin"), "jdbc:h2:mem:refusals")) {
            // With no credentials the answer is 401; bob is not among the admins, so the answer is
            // 403.
            assertEquals(401, get(console(host), null).statusCode());
            assertEquals(403, get(console(host), "bob").statusCode());
        }
    }

    @Test
    void unsupportedPlatformIsAnswered() throws Exception {
        try (Host host = new Host("bitbucket", "javax", 0, Set.of("admin"), "jdbc:h2:mem:unsupported")) {
            // The whole body, trimmed, must be just this message.
            assertEquals("Running on an unsupported product platform: bitbucket",
                    get(console(host), "admin").body().trim());
        }
    }

    private static void login(final String console) throws Exception {
        // Login names a foreign H2 database with user sa and an empty password; a successful login
        // returns a page that links to tables.do.
        assertTrue(get(console + "login.do?jsessionid=x&driver=org.h2.Driver&url=jdbc:h2:mem:foreign&user=sa&password=",
                "admin").body().contains("tables.do"));
    }

    private static String query(final String console, final String sql) throws Exception {
        // The SQL is URL-encoded, so spaces, quotes and semicolons survive the query string.
        return get(console + "query.do?jsessionid=x&sql=" + URLEncoder.encode(sql, StandardCharsets.UTF_8), "admin").body();
    }

    private static String console(final Host host) {
        return "http://127.0.0.1:" + host.port() + "/plugins/servlet/dbconsole/";
    }

    /**
     * A null user sends no Authorization header; otherwise the credentials are the user name with
     * an empty password.
     */
    private static HttpResponse<String> get(final String url, final String user) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
