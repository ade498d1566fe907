package com.evdafen.rongjau_lin.blwdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.model.Settings;
import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicReadManager;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicUpdateManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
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
        app = RuntimeEnvironment.getApplication();
        Globals.mainContext = app;
        SensorManager.sensors.clear();
        SensorManager.sensor = null;
        CharacteristicUpdateManager.removeAll();
        CharacteristicReadManager.removeAll();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        standIn = new StandInSensor("00:11:22:33:44:01", "Line 1", "A1234", true);
        // AsyncTasks run on the calling thread; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
    }

    @After
    public void tearDown() {
        greenMail.stop();
        if (CharacteristicReadManager.readTimer != null)
            CharacteristicReadManager.readTimer.cancel();
    }

    @Test
    public void csvRowIsMailedAfterAnInvalidAddressReopensTheDialog() throws Exception {
        DataLogActivity screen = downloadCsv();
        File csv = new File(app.getFilesDir(), "DLFiles").listFiles()[0];
        screen.findViewById(R.id.datalogRow1).findViewById(R.id.shareButton).performClick();
        AlertDialog first = latestDialog();
        screen.emailFileInput.setText("not an address");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        assertEquals(csv.getName().replace("A1234_", ""), attachment.getFileName());
        assertArrayEquals(Files.readAllBytes(csv.toPath()), attachment.getInputStream().readAllBytes());
        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real drawing cache and PNG encoder
    public void chartIsMailedAsAPng() throws Exception {
        DataLogActivity list = downloadCsv();
        list.findViewById(R.id.datalogRow1).findViewById(R.id.viewButton).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        DataLogFileViewActivity viewer = Robolectric.buildActivity(DataLogFileViewActivity.class, open).setup().get();
        idle();
        shadowOf(viewer).clickMenuItem(R.id.action_graph);
        idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.chartLayout).getVisibility());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        viewer.emailFileInput.setText("tech@example.com");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MimeMessage mail = receivedMail();
        assertEquals("Sensor Gauges Data Log Chart", mail.getSubject());
        MimeBodyPart attachment = attachment(mail);
        assertEquals(viewer.fileDisplayName + ".png", attachment.getFileName());
        byte[] png = attachment.getInputStream().readAllBytes();
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }

    /** BluetoothLeServiceTest's session: three records logged, downloaded and saved under the offered name. */
    private DataLogActivity downloadCsv() {
        SensorManager.sensor = connect(standIn);
        DataLogActivity screen = Robolectric.buildActivity(DataLogActivity.class).setup().get();
        idle();
        touch(screen.findViewById(R.id.startStopButton));
        idle();
        standIn.advance(3000);
        touch(screen.findViewById(R.id.startStopButton));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        touch(screen.findViewById(R.id.getLogsButton));
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Save file"
        idle();
        return screen;
    }

    /** What MainActivity's Connect does: the picked sensor joins the list and the service connects it. */
    private Sensor connect(StandInSensor device) {
        Sensor sensor = new Sensor(device.device);
        sensor.isSelected = true;
        SensorManager.sensors.add(sensor);
        SensorManager.settings = Settings.load(app);
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_CONNECT_SENSOR").putExtra("sensorAddress", sensor.address));
        idle();
        return sensor;
    }

    /** The one message GreenMail holds, re-read from its raw bytes with the app's javax.mail. */
    private MimeMessage receivedMail() throws Exception {
        assertEquals(1, greenMail.getReceivedMessages().length);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        greenMail.getReceivedMessages()[0].writeTo(raw);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
    }

    private static MimeBodyPart attachment(MimeMessage mail) throws Exception {
        MimeMultipart parts = new MimeMultipart(mail.getDataHandler().getDataSource());
        assertEquals(2, parts.getCount());
        return (MimeBodyPart) parts.getBodyPart(1);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
