package mx.vw.fwk.core;

import java.io.ByteArrayInputStream;

import javax.annotation.Resource;
import javax.enterprise.context.Dependent;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the framework's mail sender: sends a raw RFC 822 message over SMTP through the
 * container's mail Session "mail/SWF", whose host and port are settings of that resource.
 */
@Dependent
public class SWFMailSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(SWFMailSender.class);

    @Resource(name = "mail/SWF")
    private Session session;

    private Long appId;
    private Long adminId;

    /**
     * Names the application and property admin the mails go out for. Language and country are
     * not used here: the messages arrive whole.
     */
    public void setAppAdminLang(Long appId, Long adminId, String langCode, String countryCode) {
        this.appId = appId;
        this.adminId = adminId;
    }

    /**
     * Sends the message to the recipients of its own headers; false when it can't be parsed or sent.
     */
    public boolean sendSMTP(byte[] mensaje) {
        try {
            Transport.send(new MimeMessage(session, new ByteArrayInputStream(mensaje)));
            return true;
        } catch (MessagingException e) {
            LOGGER.warn("Mail of application {} admin {} not sent: {}", appId, adminId, e.getMessage());
            return false;
        }
    }
}
