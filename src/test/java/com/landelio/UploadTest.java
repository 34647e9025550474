/*
 * Tests Upload against an embedded SFTP server (Apache SSHD) that listens on localhost, accepts
 * only user u with password p, and serves the temp "remote" directory as its root. Before each
 * test, a fresh server starts and a local "out" tree of three files is built. A known_hosts file
 * trusting the server key and a work directory holding server.Properties are also created.
 * user.home and user.dir are redirected to these paths and restored afterwards.
 */
package com.landelio;

import com.jcraft.jsch.JSchException;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UploadTest
{
    @TempDir
    Path tmp;
    SshServer server;
    Path remote, out, work, knownHosts;
    String home, dir;

    @BeforeEach
    void start() throws Exception {
        remote = Files.createDirectory(tmp.resolve("remote"));
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        // Port 0 lets the system pick a free port, and getPort then reports the port actually
        // bound.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(remote));
        server.start();
        knownHosts = Files.createDirectories(tmp.resolve("home/.ssh")).resolve("known_hosts");
        // The entry uses the "[host]:port key" form required for a non-default port, so host-key
        // checking accepts this server.
        Files.writeString(knownHosts, "[localhost]:" + server.getPort() + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        out = tmp.resolve("out");
        Files.createDirectories(out.resolve("a/b"));
        Files.writeString(out.resolve("one.txt"), "1");
        Files.writeString(out.resolve("a/two.txt"), "2");
        Files.writeString(out.resolve("a/b/three.txt"), "3");
        work = Files.createDirectory(tmp.resolve("work"));
        settings("port=" + server.getPort() + "\n");
        // setProperty returns the previous value, which stop puts back so later tests see the real
        // home and working directory.
        home = System.setProperty("user.home", tmp.resolve("home").toString());
        dir = System.setProperty("user.dir", work.toString());
    }

    @AfterEach
    void stop() throws Exception {
        System.setProperty("user.home", home);
        System.setProperty("user.dir", dir);
        server.stop();
    }

    /**
     * The argument is spliced between the timeout and host lines, so it must end in a newline; an
     * empty string leaves out the port line.
     */
    void settings(String port) throws Exception {
        Files.writeString(work.resolve("server.Properties"),
                "timeout=5000\n" + port + "host=localhost\nusername=u\npassword=p\nsrc=../out\ndst=/up\n");
    }

    @Test
    void mainUploadsTheTreeOfARelativeSrc() throws Exception {
        // For example "/tmp/x/out" becomes "tmp/x/out", giving a deep subdirectory inside out
        // whose full path must be recreated under /up.
        String nested = out.toString().substring(1);
        Files.writeString(Files.createDirectories(out.resolve(nested)).resolve("four.txt"), "4");
        Upload.main(new String[0]);
        assertEquals("1", Files.readString(remote.resolve("up/one.txt")));
        assertEquals("2", Files.readString(remote.resolve("up/a/two.txt")));
        assertEquals("3", Files.readString(remote.resolve("up/a/b/three.txt")));
        assertEquals("4", Files.readString(remote.resolve("up").resolve(nested).resolve("four.txt")));
    }

    @Test
    void rerunOverwritesAndAFileSrcUploadsNothing() throws Exception {
        Upload.main(new String[0]);
        Files.writeString(out.resolve("a/two.txt"), "changed");
        Upload.main(new String[0]);
        assertEquals("changed", Files.readString(remote.resolve("up/a/two.txt")));

        // A regular file as src is expected to upload nothing, so no /file appears remotely.
        Upload.upload("u", "p", "localhost", server.getPort(), 5000, out.resolve("one.txt").toString(), "/file");
        assertFalse(Files.exists(remote.resolve("file")));
    }

    @Test
    void missingPortOrUnknownHostKeyFails() throws Exception {
        settings("");
        // Without a port setting, main fails while parsing the port as a number.
        assertThrows(NumberFormatException.class, () -> Upload.main(new String[0]));

        // An empty known_hosts makes the server key unknown, so the connection is refused before
        // any remote directory is made.
        Files.writeString(knownHosts, "");
        JSchException e = assertThrows(JSchException.class,
                () -> Upload.upload("u", "p", "localhost", server.getPort(), 5000, out.toString(), "/up"));
        assertTrue(e.getMessage().startsWith("UnknownHostKey"), e.getMessage());
        assertFalse(Files.exists(remote.resolve("up")));
    }
}
