package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatetro.dispatcher.security.CredentialVault;
import com.quatetro.dispatcher.security.UserCredentials;
import com.quatetro.dispatcher.utils.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With the security strategy generic_user, the messages that need a user run with the credentials that
 * CredentialVault keeps for their virtual session; logins go through the identity selector.
 */
public class CredentialVaultTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;
    private static File sessions;

    @BeforeClass
    public static void start() throws Exception {
        home = new ServerHome(folder.getRoot());
        home.set("hr_design.security_strategy", "generic_user");
        FileUtils.write(new File(home.conf, "security.xml"), "<beans xmlns='http://www.springframework.org/schema/beans' "
                + "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans "
                + "http://www.springframework.org/schema/beans/spring-beans.xsd'>"
                + "<bean id='login.module.selector' class='com.quatetro.dispatcher.service.login.impl.IdentityLoginModuleSelector'/>"
                + "<bean id='default' class='com.quatetro.dispatcher.service.login.impl.StandardLoginModule'/></beans>",
                StandardCharsets.UTF_8);
        File data = folder.newFolder("stub");
        FileUtils.copyDirectory(new File("../stubs/hrdesign"), data);
        sessions = new File(data, "sessions");
        home.useStub(data);
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.kill();
    }

    /** Sends a message that needs a user, in the given virtual session, and gives the reply. */
    private static String dossier(String virtualSessionId) throws Exception {
        return TestClient.send(TestClient.socket(home.socketPort), TestClient.header("DOSSIER", "12", virtualSessionId) + "mine");
    }

    /** How many user descriptions the dispatcher asked the back end for, as its stop-watch log tells. */
    private static int userDescriptionRequests() throws Exception {
        return StringUtils.countMatches(FileUtils.readFileToString(new File(home.dir, "logs/stopwatch.log"), StandardCharsets.UTF_8), "|09|");
    }

    @Test
    public void userMessagesRunWithTheCredentialsOfTheirSession() throws Exception {
        // no hint: the bean "default"; a password shorter than the 8 characters kept for the user
        String login = TestClient.login(home.socketPort, "", "BOB", "BUILDER", null);
        assertTrue(login, login.startsWith("5000"));
        String reply = dossier(login.substring(4, 68));
        assertTrue(reply, reply.startsWith("DOSSIER ") && reply.endsWith("mine"));
        assertEquals(0, userDescriptionRequests());

        // a session that another dispatcher opened: the vault asks the back end for its user, once
        FileUtils.write(new File(sessions, "ELSEWHERE"), "OTHERUSR\nOther User\nU000000999 \n2026-01-01-00.00.00\nRACFPASS0008SECRET99",
                StandardCharsets.UTF_8);
        assertTrue(dossier("ELSEWHERE").endsWith("mine"));
        assertTrue(dossier("ELSEWHERE").endsWith("mine"));
        assertEquals(1, userDescriptionRequests());

        // a session open nowhere has no credentials
        reply = dossier("NOWHERE");
        assertTrue(reply, reply.endsWith("mine"));

        reply = TestClient.login(home.socketPort, "nosuch", "BOB", "BUILDER", null);
        assertTrue(reply, reply.startsWith("98LCBHRLOIN"));
    }

    @Test
    public void idleUsersAreDropped() throws Exception {
        CredentialVault vault = new CredentialVault(new Configuration());
        String header = StringUtils.rightPad("ELSEWHERE", 64);
        vault.registerUser(header, new UserCredentials("OTHERUSR", "SECRET99", "        "));
        assertEquals("OTHERUSR", vault.getUserCode(header));
        vault.cleanIdleUsers(2 * 60 * 60 * 1000L);
        assertEquals("SECRET99", vault.getPassword(header));
        Thread.sleep(20);
        vault.cleanIdleUsers(10);
        assertNull(vault.getPassword(header));
    }
}
