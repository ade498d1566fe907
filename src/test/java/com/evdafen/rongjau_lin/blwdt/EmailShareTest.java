/*
 * Sends a downloaded log and its chart by e-mail through Utilities.SendEmailASyncTask to a
 * GreenMail SMTP server, then reads back what arrived. Each test first runs AppHost.downloadLogs
 * and accepts the "Save file" dialog, so exactly one CSV exists in DLFiles. The share action opens
 * an address dialog whose positive button checks the address and, when it is valid, starts the
 * task. Because the AsyncTask executor runs work on the calling thread, the mail is sent during
 * the click, and the following idle() runs onPostExecute, which shows the result Toast.
 */
package com.evdafen.rongjau_lin.blwdt;

import static com.evdafen.rongjau_lin.blwdt.AppHost.idle;
import static com.evdafen.rongjau_lin.blwdt.AppHost.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** E-mailing a downloaded log file or its chart, received by GreenMail on localhost:3025. */
@RunWith(RobolectricTestRunner.class)
public class EmailShareTest {
    private Application app;
    private StandInSensor standIn;
    private GreenMail greenMail;

    @Before
    public void setUp() {
        app = AppHost.start();
        standIn = new StandInSensor("00:11:22:33:44:01", "Line 1", "A1234", true);
        // AsyncTasks run on the calling thread; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The mail only arrives here if the host and port in res/values/smtp.xml point at this
        // test server.
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next test's server can bind the same port again.
        greenMail.stop();
        AppHost.stop();
    }

    @Test
    public void csvRowIsMailedAfterAnInvalidAddressReopensTheDialog() throws Exception {
        DataLogActivity screen = downloadCsv();
        // The only file downloadCsv leaves behind.
        File csv = new File(app.getFilesDir(), "DLFiles").listFiles()[0];
        screen.findViewById(R.id.datalogRow1).findViewById(R.id.shareButton).performClick();
        AlertDialog first = latestDialog();
        screen.emailFileInput.setText("not an address");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An invalid address closes the dialog and opens a new one, so the test compares dialog
        // instances rather than checking visibility.
        assertNotSame(first, latestDialog());
        assertTrue(latestDialog().isShowing());
        assertEquals("Invalid e-mail. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, greenMail.getReceivedMessages().length);

        screen.emailFileInput.setText("tech@example.com");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MimeMessage mail = receivedMail();
        assertEquals("tech@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Sensor Gauges Data Log", mail.getSubject());
        MimeBodyPart attachment = attachment(mail);
        // The attachment name drops the serial-number prefix that the stored file carries.
        assertEquals(csv.getName().replace("A1234_", ""), attachment.getFileName());
        // Byte-for-byte equality holds because of the base64 transfer encoding set in Utilities,
        // which keeps the CSV's line ends intact.
        assertArrayEquals(Files.readAllBytes(csv.toPath()), attachment.getInputStream().readAllBytes());
        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real drawing cache and PNG encoder
    public void chartIsMailedAsAPng() throws Exception {
        DataLogActivity list = downloadCsv();
        // The row's view button starts the file viewer, which the test builds from the started
        // intent.
        list.findViewById(R.id.datalogRow1).findViewById(R.id.viewButton).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        DataLogFileViewActivity viewer = Robolectric.buildActivity(DataLogFileViewActivity.class, open).setup().get();
        idle();
        shadowOf(viewer).clickMenuItem(R.id.action_graph);
        idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.chartLayout).getVisibility());

        // Sharing from the chart view sends the chart, not the CSV, as the subject and the .png
        // name below show.
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        viewer.emailFileInput.setText("tech@example.com");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MimeMessage mail = receivedMail();
        assertEquals("Sensor Gauges Data Log Chart", mail.getSubject());
        MimeBodyPart attachment = attachment(mail);
        assertEquals(viewer.fileDisplayName + ".png", attachment.getFileName());
        byte[] png = attachment.getInputStream().readAllBytes();
        // 0x89 followed by "PNG" opens every PNG file's signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }

    /** The downloaded session saved under the offered name. */
    private DataLogActivity downloadCsv() {
        DataLogActivity screen = AppHost.downloadLogs(standIn);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Save file"
        idle();
        return screen;
    }

    /** The one message GreenMail holds, re-read from its raw bytes with the app's javax.mail. */
    private MimeMessage receivedMail() throws Exception {
        // Exactly one message is expected, so a rejected address must have sent nothing.
        assertEquals(1, greenMail.getReceivedMessages().length);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        greenMail.getReceivedMessages()[0].writeTo(raw);
        // A default Session is enough because it is only used to parse; nothing is sent through
        // it.
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
    }

    private static MimeBodyPart attachment(MimeMessage mail) throws Exception {
        // Two parts, in the order Utilities adds them: the text first, then the file at index 1.
        MimeMultipart parts = new MimeMultipart(mail.getDataHandler().getDataSource());
        assertEquals(2, parts.getCount());
        return (MimeBodyPart) parts.getBodyPart(1);
    }
}
