package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the SMTP server: GreenMail's SMTP server, printing each mail it receives.
 * Argument: port.
 */
public class MailServer {

    public static void main(String[] args) throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(args[0]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        System.out.println("SMTP stand-in listening on port " + args[0]);
        for (int printed = 0; ; ) {
            greenMail.waitForIncomingEmail(Long.MAX_VALUE, printed + 1);
            MimeMessage[] messages = greenMail.getReceivedMessages();
            for (; printed < messages.length; printed++) {
                MimeMessage message = messages[printed];
                System.out.println("Mail to " + Arrays.toString(message.getRecipients(Message.RecipientType.TO))
                        + "\nSubject: " + message.getSubject() + "\n" + GreenMailUtil.getBody(message).trim() + "\n");
            }
        }
    }
}
