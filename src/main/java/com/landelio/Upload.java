/*
 * Reads SFTP connection settings from server.Properties in the working directory, resolves a
 * relative source folder against that directory, and mirrors the folder's whole tree onto a remote
 * path. main loads the settings and hands them to upload, which opens a JSch session and an sftp
 * channel, creates each remote directory, copies each file with overwrite, and disconnects in
 * finally.
 */
package com.landelio;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class Upload
{
    public static void main(String[] args) throws Exception {
        String curPath = System.getProperty("user.dir");
        String path = curPath + "/server.Properties";

        // The settings file must exist in the working directory; a missing timeout or port key
        // makes Integer.valueOf fail on null.
        InputStream fin = new FileInputStream(path);
        Properties properties = new Properties();
        properties.load(fin);
        fin.close();

        // 超时时间
        int timeout = Integer.valueOf(properties.getProperty("timeout"));
        // 端口
        int port = Integer.valueOf(properties.getProperty("port"));
        // ip
        String host = properties.getProperty("host");
        // 用户名
        String username = properties.getProperty("username");
        // 密码
        String password = properties.getProperty("password");
        // 上传的文件夹路径
        String src = properties.getProperty("src");
        // 上传的位置
        String dst = properties.getProperty("dst");

        String[] pathParts = curPath.substring(1).split("/");

        //判断是否是相对位置
        if (src.startsWith(".")) {
            String[] srcParts = src.split("/");
            String ret = curPath;
            // Segments are applied in order: ".." drops the last segment of ret, "." is skipped,
            // and anything else is appended, so curPath /home/a/proj with src ../data/./in becomes
            // /home/a/data/in.
            for (String str : srcParts) {
                if (str.equalsIgnoreCase("..")) {
                    int idx = ret.lastIndexOf("/");
                    ret = ret.substring(0, idx);
                } else if (str.equalsIgnoreCase(".")) {

                } else {
                    ret = ret + "/" + str;
                }
            }
            src = ret;
        }
        upload(username, password, host, port, timeout, src, dst);
    }

    /*
     * username:用户名
     * password:密码
     * host:地址
     * port端口
     * timeout超时时间.
     * src:需要上传到服务器的文件夹地址
     * dst:放到服务器的地址
     */
    public static void upload(String username, String password, String host, int port, int timeout, String src, String dst) throws Exception {
        Session session = null;
        Channel channel = null;
        try {
            JSch jsch = new JSch();
            // The server's host key is checked against the current user's known_hosts file.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = jsch.getSession(username, host, port);
            session.setPassword(password);
            // JSch reads this timeout in milliseconds.
            session.setTimeout(timeout);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp channelSftp = (ChannelSftp) channel;
            File file = new File(src);
            if (file.isDirectory()) {

                IOFileFilter fileFilter = new WildcardFileFilter("*");
                // The walk includes src itself, whose destPath works out to exactly dst.
                Collection<File> list = FileUtils.listFilesAndDirs(file, fileFilter, TrueFileFilter.INSTANCE);

                for (File f : list) {
                    String path = f.getAbsolutePath();

                    // The part of the path below src is appended to dst, so src /data/in, file
                    // /data/in/sub/a.txt and dst /remote give /remote/sub/a.txt.
                    String destPath = dst + path.substring(file.getAbsolutePath().length());

                    System.out.println(path + "   ---   " + destPath);
                    if (f.isDirectory()) {
                        // Directories that already exist remotely make mkdir throw, and ignoring
                        // that lets a repeat upload carry on.
                        try {
                            channelSftp.mkdir(destPath);
                        } catch (Exception e) {
                            // mkdir failures are ignored
                        }

                    } else {
                        // ChannelSftp.OVERWRITE replaces an existing remote file.
                        channelSftp.put(path, destPath, ChannelSftp.OVERWRITE);
                    }
                }
            } else {
                // When src is not a directory, nothing is uploaded.
                System.out.println("不是文件夹路径");
            }
            channelSftp.quit();
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }

    }
}
