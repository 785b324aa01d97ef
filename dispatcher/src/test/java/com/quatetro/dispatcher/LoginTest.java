package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * **LOGIN and **LOGOUT on the plain socket, with the sample conf/security.xml: its selector maps each hint
 * to a login module, checked by the stand-in HR Design server or an in-memory LDAP server on loopback.
 */
public class LoginTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static InMemoryDirectoryServer ldap;
    private static ServerHome home;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Without a schema there is no schema checking, so a plain person entry can carry
        // attributes such as pgpCode, employeeId and memberOf.
        config.setSchema(null);
        // Port 0 lets the system pick a free port; getListenPort reads it back when security.xml
        // is rewritten.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // This entry holds a userPassword for binding and a unicodePwd value that the password
        // change test reads back.
        ldap.add("dn: uid=DAVE,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: DAVE", "cn: Dave Lister",
                "sn: Lister", "preferredLanguage: F", "employeeNumber: 000000201", "userPassword: RED-DWARF",
                "unicodePwd:: UgBFAEQALQBEAFcAQQBSAEYA");
        ldap.add("dn: cn=ERIN,ou=people,dc=example,dc=com", "objectClass: person", "cn: ERIN", "sn: Brockovich",
                "displayName: Erin Brockovich", "c: US", "pgpCode: 000000301", "employeeId: E301",
                "memberOf: cn=managers,ou=people,dc=example,dc=com", "userPassword: HINKLEY1");
        // entries without the optional language, country and display name
        ldap.add("dn: uid=KRYTEN,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: KRYTEN", "cn: Kryten",
                "sn: Kryten", "userPassword: MECHANOID");
        ldap.add("dn: cn=ED,ou=people,dc=example,dc=com", "objectClass: person", "cn: ED", "sn: Masry", "userPassword: MASRY1");
        // Every entry is added before listening starts, so all of them exist by the first login.
        ldap.startListening();

        home = new ServerHome(folder.getRoot());
        File security = new File(home.conf, "security.xml");
        // Only the :10389 port text changes; everything else in the sample security.xml stays as
        // shipped.
        FileUtils.write(security, FileUtils.readFileToString(security, StandardCharsets.UTF_8)
                .replace(":10389", ":" + ldap.getListenPort()), StandardCharsets.UTF_8);
        // password changes rewrite the stand-in's users file: use a copy
        File data = folder.newFolder("stub");
        FileUtils.copyDirectory(new File("../stubs/hrdesign"), data);
        home.useStub(data);
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.kill();
        ldap.shutDown(true);
    }

    private static String login(String hint, String user, String password, String newPassword) throws Exception {
        return TestClient.login(home.socketPort, hint, user, password, newPassword);
    }

    private static String logout(String reply) throws Exception {
        // Sends 20 spaces, then the 64-character session id cut from characters 4 to 67 of the
        // login reply.
        return TestClient.send(home.socketPort, "**LOGOUT", "00", StringUtils.repeat(" ", 20) + reply.substring(4, 68));
    }

    /** The user id, the label, then the language and PGP of a successful login's reply. */
    private static String user(String reply) {
        // Fixed columns of a successful login reply: 25 characters of user id, 100 of label, then
        // 10 kept untrimmed, such as U followed by 000000101.
        return reply.substring(68, 93).trim() + "|" + reply.substring(93, 193).trim() + "|" + reply.substring(193, 203);
    }

    @Test
    public void standardModuleLogsUsersInAndOut() throws Exception {
        String alice = login("", "ALICE", "WONDERLAND", null);
        String bob = login("", "BOB", "BUILDER", null);
        assertEquals(alice, "ALICE|Alice Liddell|U000000101", user(alice));
        assertEquals(bob, "BOB|Bob Marchand|F000000102", user(bob));
        assertTrue(alice.startsWith("5000") && bob.startsWith("5000"));
        // Each login gets its own session id.
        assertNotEquals(alice.substring(4, 68), bob.substring(4, 68));
        // the roles asked for, as the back end granted them
        assertTrue(alice, alice.endsWith("00000000001EMPLOYEE" + StringUtils.repeat(" ", 12) + StringUtils.rightPad("ALL", 64)));

        assertEquals("5000", logout(alice));
        assertEquals("5000", logout(bob));
        // Logging out the same session a second time fails, which shows the first logout destroyed
        // it.
        String again = logout(alice);
        assertTrue(again, again.startsWith("98LCBHRLOIN") && again.endsWith("Unable to destroy virtual session ID"));
    }

    @Test
    public void standardModuleRefusesWrongPasswordsAndChangesPasswords() throws Exception {
        // A refusal is 5002, then 01, a 6-digit code, a 3-digit text length and the text; 027 is
        // the length of "Invalid user ID or password".
        assertEquals("500201000001027Invalid user ID or password", login("", "ALICE", "WRONG", null));
        // checked before the back end is asked
        assertEquals("500201999999048The given user ID is too long (8 characters max)", login("", "ALICEINWONDERLAND", "WONDERLAND", null));

        // Logging in with the old and a new password changes the password. The reply is 5001 with
        // code 000002, and afterwards only the new password works.
        String changed = login("", "CAROL", "XMAS2024", "NEWYEAR1");
        assertTrue(changed, changed.startsWith("5001") && changed.endsWith("01000002016Password changed"));
        assertEquals("500201000001027Invalid user ID or password", login("", "CAROL", "XMAS2024", null));
        assertTrue(login("", "CAROL", "NEWYEAR1", null).startsWith("5000"));
    }

    @Test
    public void ldapModuleBindsAsTheUserFoundAndChangesItsPassword() throws Exception {
        String dave = login("ldap", "DAVE", "RED-DWARF", null);
        assertEquals(dave, "DAVE|Dave Lister|F000000201", user(dave));
        assertEquals("00000128", dave.substring(252, 260));
        // A wrong password fails the bind, and the module answers code 999999 with a context
        // error.
        assertEquals("500201999999041Unable to build initial directory context", login("ldap", "DAVE", "WRONG", null));
        String kryten = login("ldap", "KRYTEN", "MECHANOID", null);
        // For an entry without the optional attributes, the last field trims to nothing.
        assertEquals(kryten, "KRYTEN|Kryten|", user(kryten).trim());

        assertTrue(login("ldap", "DAVE", "RED-DWARF", "STARBUG1").startsWith("5000"));
        // unicodePwd holds UTF-16LE bytes, so it is decoded the same way for the comparison.
        byte[] changed = ldap.getEntry("uid=DAVE,ou=people,dc=example,dc=com").getAttribute("unicodePwd").getValueByteArray();
        assertEquals("STARBUG1", new String(changed, StandardCharsets.UTF_16LE));
    }

    @Test
    public void activeDirectoryModuleBindsUnderItsSuffix() throws Exception {
        String erin = login("ad", "ERIN", "HINKLEY1", null);
        // the login id is the entry's name, cut to 25 characters by the back end
        assertEquals(erin, "cn=ERIN,ou=people,dc=exam|Erin Brockovich|U000000301", user(erin));
        // a manager, then the employee id
        assertEquals("000000051E301", erin.substring(252, 265));
        // With a wrong password the ad module reports a directory access error, a different text
        // than the ldap module's.
        assertEquals("500201999999042Error when accessing remote LDAP directory", login("ad", "ERIN", "WRONG", null));
        String ed = login("ad", "ED", "MASRY1", null);
        // The entry name is cut to 25 characters, and an entry without display name or PGP leaves
        // only U in the last field.
        assertEquals(ed, "cn=ED,ou=people,dc=exampl||U", user(ed).trim());
    }

    @Test
    public void theSelectorMapsEachHintToItsModule() throws Exception {
        // the session module takes the description as the client sent it
        String session = login("session", "ANYONE", "UNCHECKED", null);
        assertEquals(session, "ANYONE|Label sent by the client|", user(session).trim());
        String unknown = login("nosuch", "ALICE", "WONDERLAND", null);
        // An unknown hint is a system error, not a 5002 refusal.
        assertTrue(unknown, unknown.startsWith("98LCBHRLOIN"));
    }

    @Test
    public void fakeModulesAddTheirErrorOrWarning() throws Exception {
        // The error module refuses even correct credentials, with code 123456.
        assertEquals("500201123456020This is a fake error", login("error", "ALICE", "WONDERLAND", null));
        String warned = login("warning", "ALICE", "WONDERLAND", null);
        // The warning module lets the login through as 5001 and adds its warning after the
        // 64-character role field.
        assertTrue(warned, warned.startsWith("5001") && warned.endsWith("ALL" + StringUtils.repeat(" ", 61) + "01123456022This is a fake warning"));
        // A wrong password is still refused, so the warning module keeps the normal password
        // check.
        assertEquals("500201000001027Invalid user ID or password", login("warning", "ALICE", "WRONG", null));
    }
}
