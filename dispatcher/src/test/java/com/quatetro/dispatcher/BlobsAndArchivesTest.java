package com.quatetro.dispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * *ARCHIV and *GETBLOB on a running server: the archive volumes of the stand-in's topology, one local and one on
 * an FTP server on loopback, the BLOBs that the stand-in keeps, and the sample download plug-in.
 */
public class BlobsAndArchivesTest {

    /**
     * Every folder below is created under this one root, which also becomes the ServerHome
     * directory, so the class rule removes everything after the tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;
    private static FtpServer ftp;
    /**
     * local is where the local volume writes; remote is the archives folder inside the FTP user's
     * home, so archived FTP files are looked for there.
     */
    private static File local, remote;

    @BeforeClass
    public static void start() throws Exception {
        local = folder.newFolder("local");
        // Creates ftp/archives; the FTP user's home is set to its parent, ftp.
        remote = folder.newFolder("ftp", "archives");
        int ftpPort = ServerHome.freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("openhr");
        user.setPassword("openhr");
        user.setHomeDirectory(remote.getParent());
        // Apache FtpServer refuses uploads from a user without WritePermission, so archiving on
        // the FTP volume depends on this authority.
        user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ftp = factory.createServer();
        // The FTP server is started before the dispatcher, so it is already listening whenever the
        // dispatcher first reaches it.
        ftp.start();

        // the stand-in's data with its own topology: the sample's, pointed at these volumes
        File data = folder.newFolder("hrdesign");
        // The relative path requires the dispatcher module as working directory, with stubs as a
        // sibling folder.
        FileUtils.copyDirectory(new File("../stubs/hrdesign"), data);
        File topology = new File(data, "topology.xml");
        // Plain text replacements on the copied topology: path="archives" becomes the absolute
        // local folder, and every 2121 becomes the chosen FTP port. If the sample's text differs,
        // nothing is replaced and no error is raised.
        FileUtils.writeStringToFile(topology, FileUtils.readFileToString(topology, StandardCharsets.UTF_8)
                .replace("path=\"archives\"", "path=\"" + local + "\"").replace("2121", Integer.toString(ftpPort)), StandardCharsets.UTF_8);
        home = new ServerHome(folder.getRoot());
        // useStub comes before start, so the server runs on this copy and not on the shared
        // sample.
        home.useStub(data);
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.kill();
        ftp.stop();
    }

    /**
     * Arguments alternate path and content and must come in pairs. The body is the volume padded
     * to 12 characters, a 2-digit file count, then for each file a 3-digit path length, the path,
     * an 8-digit length of the Base64 content, and that content. For example, archive("LOCAL",
     * "a.txt", "hi") sends "LOCAL       01005a.txt00000004aGk=".
     */
    private static String archive(String volume, String... pathsAndContents) throws Exception {
        StringBuilder body = new StringBuilder(StringUtils.rightPad(volume, 12)).append(String.format("%02d", pathsAndContents.length / 2));
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so strings built from
            // raw bytes, such as allBytes(), round-trip unchanged.
            String encoded = Base64.getEncoder().encodeToString(pathsAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            body.append(String.format("%03d%s%08d%s", pathsAndContents[i].length(), pathsAndContents[i], encoded.length(), encoded));
        }
        return TestClient.send(home.socketPort, "*ARCHIV", "00", body.toString());
    }

    /**
     * Asks for BLOBs of dossier 1 of ZY; each key is "section item nulign storage [url]". The reply lists each
     * file name and decoded content.
     */
    private static List<String> download(String... keys) throws Exception {
        // Body: "BLOBS" padded to 8 and a 2-digit key count. Each key then adds the dossier prefix
        // 000000001ZY, the section, the item padded to 6, a 6-digit nulign, the storage, an
        // 8-digit URL length and the URL.
        StringBuilder body = new StringBuilder("BLOBS   ").append(String.format("%02d", keys.length));
        for (String key : keys) {
            // Appending a space before splitting into at most 5 parts makes k[4] exist even
            // without a URL. For "00 PHOTO 0 DB" the parts are 00, PHOTO, 0, DB and "", which
            // gives "000000001ZY00PHOTO 000000DB00000000".
            String[] k = (key + " ").split(" ", 5);
            body.append(String.format("000000001ZY%s%-6s%06d%s%08d%s", k[0], k[1], Integer.parseInt(k[2]), k[3], k[4].trim().length(), k[4].trim()));
        }
        String reply = TestClient.send(home.socketPort, "*GETBLOB", "00", body.toString());
        assertTrue(reply, reply.startsWith(String.format("00%02d", keys.length)));
        List<String> files = new ArrayList<String>();
        // Skips the 4 characters of status and count that were checked just above.
        int at = 4;
        for (int i = 0; i < keys.length; i++) {
            // For each BLOB, 27 characters are skipped unread; that is the width of a sent key
            // before its URL length (11 + 2 + 6 + 6 + 2).
            at += 27;
            for (int j = 0; j < 2; j++) {
                // Two fields follow, each with an 8-digit length prefix: the file name, then the
                // Base64 content. Java evaluates at + 8 before at += 8 + length, so one call both
                // cuts the field and moves past it.
                int length = Integer.parseInt(reply.substring(at, at + 8));
                files.add(reply.substring(at + 8, at += 8 + length));
            }
        }
        // The parse must end exactly at the reply's end. A reply with one empty BLOB, for example,
        // is 4 + 27 + 8 + 8 = 47 characters long.
        assertEquals(reply.length(), at);
        // Odd indexes hold contents. They are decoded back through ISO-8859-1 so binary data
        // compares byte for byte; an empty field decodes to "".
        for (int i = 1; i < files.size(); i += 2) {
            files.set(i, new String(Base64.getDecoder().decode(files.get(i)), StandardCharsets.ISO_8859_1));
        }
        return files;
    }

    /**
     * Every byte value from 0 to 255 appears once, in order, so any byte lost or changed by
     * archiving or by the FTP transfer shows up.
     */
    private static String allBytes() {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static void assertFile(File file, String content) throws Exception {
        // Compares bytes rather than text, so any change of line ends or charset in the stored
        // file fails.
        assertArrayEquals(content.getBytes(StandardCharsets.ISO_8859_1), FileUtils.readFileToByteArray(file));
    }

    /**
     * Archives a text file, and all 256 byte values in a sub-folder, on the volume, finds them in its directory,
     * then downloads them as the BLOBs DOC line and line + 1, the second one through the given volume name.
     */
    private static void archiveThenDownload(String volume, File directory, String secondVolume, int line) throws Exception {
        // The x/y folders don't exist beforehand, so the volume has to create them for the second
        // file.
        assertEquals("0000", archive(volume, "a.txt", "first file\n", "x/y/b.txt", allBytes()));
        assertFile(new File(directory, "a.txt"), "first file\n");
        assertFile(new File(directory, "x/y/b.txt"), allBytes());
        // Both keys use section 10 and item DOC on consecutive nulign values. The returned name is
        // only the last path element, so x/y/b.txt comes back as b.txt.
        assertEquals(Arrays.asList("a.txt", "first file\n", "b.txt", allBytes()), download("10 DOC " + line + " AV archive://" + volume
                + "/a.txt", "10 DOC " + (line + 1) + " AV archive://" + secondVolume + "/x/y/b.txt"));
    }

    @Test
    public void archivesOnTheLocalVolumeAndDownloadsFromIt() throws Exception {
        // the stand-in's default volume is the local one
        archiveThenDownload("LOCAL", local, "DEFAULT", 1);
    }

    @Test
    public void archivesOnTheFtpVolumeAndDownloadsFromIt() throws Exception {
        // nulign 3 and 4 are used here, apart from the local test's 1 and 2.
        archiveThenDownload("FTP", remote, "FTP", 3);
    }

    @Test
    public void downloadsABlobKeptByTheBackEnd() throws Exception {
        // Read from the shared sample; the server's copy was made from it, so both hold the same
        // bytes.
        String photo = FileUtils.readFileToString(new File("../stubs/hrdesign/blobs/photo.txt"), StandardCharsets.ISO_8859_1);
        // A key without a URL and with storage DB asks for a BLOB that the back end keeps itself;
        // nulign 0 goes out as 000000.
        assertEquals(Arrays.asList("photo.txt", photo), download("00 PHOTO 0 DB"));
    }

    @Test
    public void downloadsThroughTheSamplePlugin() throws Exception {
        List<String> files = download("20 LINK 1 EV custom://documents/report.txt");
        assertEquals("report.txt", files.get(0));
        // Requires exactly 1024 lines of 512 letters or digits, each ending in a newline: 1024 ×
        // 513 = 525,312 characters.
        assertTrue(files.get(1).matches("([A-Za-z0-9]{512}\n){1024}"));
    }

    @Test
    public void anUnknownArchiveVolumeGetsTheErrorAnswer() throws Exception {
        String reply = archive("NOSUCH", "e.txt", "nowhere\n");
        // Status 0099 is the error answer; the unknown name is quoted padded to 12 characters,
        // just as it was sent.
        assertTrue(reply, reply.startsWith("0099") && reply.endsWith("The named archive volume <NOSUCH      > doesn't exist"));
        // OPHRS is known to the topology but is not an archive volume, so it gets a different
        // message than an unknown name.
        reply = archive("OPHRS", "e.txt", "nowhere\n");
        assertTrue(reply, reply.startsWith("0099") && reply.endsWith("doesn't denote an archive volume"));
    }

    @Test
    public void nothingIsArchivedOutsideTheVolume() throws Exception {
        // A path climbing out of the volume gets the system error prefix 98LCBHRLOIN.
        assertTrue(archive("LOCAL", "../out.txt", "x").startsWith("98LCBHRLOIN"));
        // Only the second path escapes, yet in.txt must also be absent afterwards: the whole
        // request is refused before anything is written.
        assertTrue(archive("FTP", "in.txt", "x", "z/../../out.txt", "x").startsWith("98LCBHRLOIN"));
        // Each checked file is where an escaping path would have landed: ../out.txt beside local,
        // and z/../../out.txt in the parent of archives.
        assertFalse(new File(local.getParent(), "out.txt").exists());
        assertFalse(new File(remote, "in.txt").exists());
        assertFalse(new File(remote.getParent(), "out.txt").exists());
    }

    @Test
    public void blobsTheBackEndDoesNotListComeEmpty() throws Exception {
        // f.txt exists first, so the first key comes back empty only because the back end does not
        // list it.
        archive("LOCAL", "f.txt", "kept\n");
        // DOC 9 is not a BLOB of the stand-in's dossier; DOC 1 is, but its archive file is not there
        assertEquals(Arrays.asList("", "", "", ""),
                download("10 DOC 9 AV archive://LOCAL/f.txt", "10 DOC 1 AV archive://LOCAL/missing.txt"));
    }
}
