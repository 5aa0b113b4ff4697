package it.brirorel.ticketdispenser;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP log server (ftp.ticket-logs.example:21, a hosts file setting points it here): Apache
 * FtpServer, in-process, with a home folder for the uploads.
 */
public class FtpLogServer implements AutoCloseable {

    private final FtpServer server;

    /** Accepts the user and password that MyLogger names, or a password the app doesn't know. */
    public FtpLogServer(File home, boolean acceptAppLogin) throws Exception {
        BaseUser user = new BaseUser();
        user.setName("uploader@ticket-logs.example");
        user.setPassword(acceptAppLogin ? "YOUR_FTP_PASSWORD" : "ALTRA_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
    }

    @Override
    public void close() {
        server.stop();
    }
}
