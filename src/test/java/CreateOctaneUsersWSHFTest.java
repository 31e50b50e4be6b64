/*
 * Drives CreateOctaneUsersWSHF.main end to end against the local HTTP server of OctaneStub, which
 * keeps its users in memory. Each test writes a properties file and a CSV report into a temporary
 * folder, runs main on that properties path while capturing standard output, then checks the
 * printed text, the diff file and the stub's JSON data. A new stub on a free port is started
 * before each test and stopped after it, so changes one test makes never reach another. Runs
 * inside one test share that stub, so a later run sees what an earlier one created.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs CreateOctaneUsersWSHF.main as a user does, against the stand-in server of stubs/. */
class CreateOctaneUsersWSHFTest {

    /**
     * Column line of every report; a diff file with nothing missing holds only this line.
     */
    static final String HEADER = "key,FullName,username,emailAddress";

    @TempDir
    Path dir;
    OctaneStub stub;

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the system choose a free port, and the data file is read afresh for every
        // test.
        stub = new OctaneStub(0, Path.of("stubs/octane-data.json"));
    }

    @AfterEach
    void stopStub() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        stub.server.stop(0);
    }

    /** Writes the settings and the report, runs main and returns what it printed. */
    String run(Map<String, String> settings, String... rows) throws Exception {
        // Map.of takes at most ten pairs, which these defaults fill, so another default needs
        // Map.ofEntries. It is copied into a LinkedHashMap because Map.of is immutable and putAll
        // must write to it.
        Map<String, String> values = new LinkedHashMap<>(Map.of(
                "Octaneurl", "http://localhost:" + stub.server.getAddress().getPort(),
                "CLIENT_ID", "usersync_7k2m9q", "CLIENT_SECRET", "stub-secret",
                "sharedSpace", "1001", "theWorkspace", "1002", "SSOField", "", "SSODomain", "",
                "createSwitch", "create", "DiffFile", dir.resolve("diff.csv").toString(),
                "inputReport", dir.resolve("report.csv").toString()));
        // A test's settings replace defaults with the same key, so {createSwitch=report} turns a
        // creating run into a reporting one.
        values.putAll(settings);
        StringBuilder properties = new StringBuilder();
        values.forEach((key, value) -> properties.append(key).append('=').append(value).append('\n'));
        Files.writeString(dir.resolve("octane.properties"), properties);
        Files.write(dir.resolve("report.csv"), (HEADER + "\n" + String.join("\n", rows) + "\n").getBytes());

        // The static list is emptied so each run starts without entries left from an earlier run
        // in the same JVM.
        CreateOctaneUsersWSHF.userList.clear();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is restored in finally so a failing main does not leave System.out pointing at
        // the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            CreateOctaneUsersWSHF.main(new String[] {dir.resolve("octane.properties").toString()});
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Email must match exactly, case included, and an unknown email gives null.
     */
    JSONObject user(String email) {
        for (Object user : stub.data.getJSONArray("users")) {
            if (((JSONObject) user).getString("email").equals(email)) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    @Test
    void reportListsOnlyTheUsersTheWorkspaceLacks() throws Exception {
        // A snapshot of the users as text, compared after the run to show the report mode changes
        // nothing.
        String users = stub.data.getJSONArray("users").toString();
        // grace is the workspace's second user, so she is found only when paging goes past the first.
        String printed = run(Map.of("createSwitch", "report"), "1,Grace Hopper,grace,GRACE@example.com",
                "2,Ada Lovelace,ada,ada@example.com", "3,Alan Turing,alan,alan@example.com", "4,No Mail,nomail,");

        assertEquals(List.of(HEADER, "2, Ada Lovelace, ada, ada@example.com", "3, Alan Turing, alan, alan@example.com"),
                Files.readAllLines(dir.resolve("diff.csv")));
        assertTrue(printed.contains("-->User GRACE@example.com exists in Octane workspace"), printed);
        assertTrue(printed.contains("Missing Data:"), printed);
        assertEquals(users, stub.data.getJSONArray("users").toString());
    }

    @Test
    void createsAnUnknownUserWithTheWorkspaceRole() throws Exception {
        // ken is taken as a login name, so the shared space refuses that user.
        String created = run(Map.of(), "2,Ada King Lovelace,ada,Ada@Example.com",
                "8,Zoë \"Rock\" Núñez,zoe,zoe@example.com", "9,Ken Other,ken,ken.other@example.com");

        JSONObject ada = user("ada@example.com");
        // The full name is split at its first space: "Ada King Lovelace" gives first name Ada and
        // last name King Lovelace.
        assertEquals("Ada", ada.getString("first_name"));
        assertEquals("King Lovelace", ada.getString("last_name"));
        assertEquals(List.of("2001"), ada.getJSONArray("workspace_roles").toList());
        JSONObject zoe = user("zoe@example.com");
        assertEquals("Zoë", zoe.getString("first_name"));
        // Quotes and non-ASCII letters in the name reach the server unchanged.
        assertEquals("\"Rock\" Núñez", zoe.getString("last_name"));
        assertNotEquals(ada.getString("password"), zoe.getString("password"));
        // The stub answers 409 because a user already has the login name ken, and the run must not
        // then add ken to the workspace.
        assertTrue(created.contains("User:ken.other@example.com->Not created in shared space->1001"), created);
        assertFalse(created.contains("User:ken.other@example.com;->Created in workspace"), created);
        // A second run on the same stub now finds ada, so the diff holds only the header.
        String printed = run(Map.of("createSwitch", "report"), "2,Ada King Lovelace,ada,ada@example.com");
        assertTrue(printed.contains("-->User ada@example.com exists in Octane workspace"), printed);
        assertEquals(List.of(HEADER), Files.readAllLines(dir.resolve("diff.csv")));
    }

    @Test
    void addsTheWorkspaceRoleToAUserOfTheSharedSpaceAndKeepsTheirRoles() throws Exception {
        int users = stub.data.getJSONArray("users").length();
        String printed = run(Map.of(), "3,Alan Turing,alan,alan@example.com");

        assertTrue(printed.contains("exists in shared workspace: 1001"), printed);
        // An unchanged user count shows alan was updated, not created again.
        assertEquals(users, stub.data.getJSONArray("users").length());
        // The existing role 2003 stays first and 2001 is added after it.
        assertEquals(List.of("2003", "2001"), user("alan@example.com").getJSONArray("workspace_roles").toList());
    }

    @Test
    void loginNameFollowsSsoFieldThenSsoDomain() throws Exception {
        run(Map.of("SSOField", "EMAIL", "SSODomain", "corp.example"), "5,Lin Chen,LChen,lin@example.com");
        run(Map.of("SSODomain", "Corp.Example"), "6,Max Born,MBorn,max@example.com");
        run(Map.of(), "7,Rosa Park,RPark,rosa@example.com");

        assertEquals("lin@example.com", user("lin@example.com").getString("name"));
        assertEquals("mborn@corp.example", user("max@example.com").getString("name"));
        assertEquals("RPark", user("rosa@example.com").getString("name"));
    }

    @Test
    void wrongSecretStopsAfterSignIn() throws Exception {
        String users = stub.data.getJSONArray("users").toString();
        String printed = run(Map.of("CLIENT_SECRET", "wrong"), "2,Ada Lovelace,ada,ada@example.com");

        assertTrue(printed.contains("Authentication Failed!!!!"), printed);
        // Sign-in fails with 401, so no diff file is written and the data is unchanged.
        assertFalse(Files.exists(dir.resolve("diff.csv")));
        assertEquals(users, stub.data.getJSONArray("users").toString());
    }

    @Test
    void settingsFileWithoutAKeyIsRejected() throws Exception {
        Path settings = dir.resolve("octane.properties");
        Files.writeString(settings, "Octaneurl=http://localhost:1\nCLIENT_ID=a_b\nCLIENT_SECRET=c\n");

        // getPropValues is called on its own; a file holding only these three keys gives false.
        assertFalse(CreateOctaneUsersWSHF.getPropValues(settings.toString()));
    }
}
