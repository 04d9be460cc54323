/*
 * Deploys the application's compiled classes once per test class in an embedded OpenEJB container.
 * The container gets an in-memory HSQLDB DataSource and a mail Session aimed at a GreenMail SMTP
 * server on a free local port, and its beans are injected into each test instance. Subclasses set
 * config rows, queue mails and count pending or sent ones over plain JDBC on the same DataSource,
 * so they see what the beans committed. clean runs before each test: it deploys on first use and
 * resets the queue, the Enabled row and the inboxes.
 */
package mx.vw.swf.baseapp.timer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.embeddable.EJBContainer;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Deploys the application's classes in OpenEJB on its in-memory database, with the mail Session
 * pointed at a GreenMail SMTP server of the test's own; rows are read and written over JDBC.
 */
public abstract class TimerTestBase {

    static final String PREFIX = "timer.EnvioPendiente.";
    static final String MAIL = "From: swf@localhost\r\nTo: usuario@localhost\r\nSubject: Pendiente\r\n\r\nHola\r\n";

    static GreenMail smtp;
    /**
     * Static so the container lasts across a class's tests; undeploy nulls it so the next test
     * class deploys afresh.
     */
    private static EJBContainer container;

    @EJB
    TimerController timerController;
    @EJB
    CorreoPendienteTIMER correoTimer;
    @Resource(name = "jdbc/swf")
    DataSource dataSource;

    @Before
    public void clean() throws Exception {
        if (container == null) {
            deploy();
        }
        // Binding the test under "inject" makes OpenEJB fill its @EJB and @Resource fields;
        // without it they stay null.
        container.getContext().bind("inject", this);
        update("DELETE FROM FwkCorreoPend");
        setRow(PREFIX + "Enabled", "true");
        smtp.purgeEmailFromAllMailboxes();
    }

    private void deploy() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port, and the socket is closed again so
        // GreenMail can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Properties p = new Properties();
        p.put(EJBContainer.PROVIDER, "openejb");
        p.put(EJBContainer.MODULES, new File("target/classes"));
        p.put("openejb.additionnal.callers", getClass().getName());
        p.put("jdbc/swf", "new://Resource?type=DataSource");
        // The database is named after the test class, so each class gets its own in-memory
        // database.
        p.put("jdbc/swf.JdbcUrl", "jdbc:hsqldb:mem:" + getClass().getSimpleName());
        p.put("mail/SWF", "new://Resource?type=javax.mail.Session");
        p.put("mail/SWF.mail.smtp.host", "localhost");
        p.put("mail/SWF.mail.smtp.port", String.valueOf(port));
        container = EJBContainer.createEJBContainer(p);
    }

    @AfterClass
    public static void undeploy() {
        container.close();
        container = null;
        smtp.stop();
    }

    int update(String sql, Object... args) throws Exception {
        try (Connection con = dataSource.getConnection(); PreparedStatement st = prepare(con, sql, args)) {
            return st.executeUpdate();
        }
    }

    String query(String sql, Object... args) throws Exception {
        try (Connection con = dataSource.getConnection(); PreparedStatement st = prepare(con, sql, args);
                ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... args) throws Exception {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            st.setObject(i + 1, args[i]);
        }
        return st;
    }

    /** Sets a config row of the base application, adding it where it is missing. */
    void setRow(String key, String value) throws Exception {
        // Matches by key alone. When no row changed, a new one is inserted under app 1 and admin
        // 1, the ids in BaseConstants.
        if (update("UPDATE FwkCatContent SET value = ? WHERE keyValue = ?", value, key) == 0) {
            update("INSERT INTO FwkCatContent (app_id, admin_id, keyValue, value) VALUES (1, 1, ?, ?)", key, value);
        }
    }

    String row(String key) throws Exception {
        return query("SELECT value FROM FwkCatContent WHERE keyValue = ?", key);
    }

    void addPendingMails(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The ASCII bytes of MAIL carry their own headers, which give the recipient and the
            // "Pendiente" subject the tests assert.
            update("INSERT INTO FwkCorreoPend (bMensaje, lEnviado) VALUES (?, false)", MAIL.getBytes(StandardCharsets.US_ASCII));
        }
    }

    int pendingMails() throws Exception {
        // COUNT(*) always yields one row, so query never returns null here.
        return Integer.parseInt(query("SELECT COUNT(*) FROM FwkCorreoPend WHERE lEnviado = false"));
    }

    int sentMails() throws Exception {
        // A mail counts as sent only when both the flag and the send time are set.
        return Integer.parseInt(query("SELECT COUNT(*) FROM FwkCorreoPend WHERE lEnviado = true AND tsEnviado IS NOT NULL"));
    }

    /** Waits up to the given seconds for the condition, and tells whether it came true. */
    static boolean within(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that turns true on the last poll
        // still passes; polls come every 100 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
