package com.evdafen.rongjau_lin.blwdt.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.evdafen.rongjau_lin.blwdt.Globals;
import com.evdafen.rongjau_lin.blwdt.R;
import com.evdafen.rongjau_lin.blwdt.SensorManager;
import com.evdafen.rongjau_lin.blwdt.model.Sensor;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Static helpers shared by the screens: data-log capacity, CSV quoting, e-mail checks and
 * sending, file deletion, fading views, and the lost-sensor check.
 */
public class Utilities {

    /**
     * How many logs the sensor holds: record modes 0 and 1 (one value per record) hold twice as
     * many as mode 2, and overwrite-oldest storage (any strategy but 0) holds 1024 or 512 fewer.
     * The same figures DataLogSettingsActivity.setMaxLogsText shows.
     */
    public static int getMaxLogs(int storageStrategy, int recordMode) {
        if (recordMode < 2)
            return storageStrategy == 0 ? 32768 : 31744;
        else
            return storageStrategy == 0 ? 16384 : 15872;
    }

    /**
     * Wraps a CSV field in double quotes, for values whose decimal separator is a comma.
     */
    public static String quoteIt(String s) {
        return "\"" + s + "\"";
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void deleteFileName(String fileName) {
        new File(fileName).delete();
    }

    /**
     * Fades the view to toAlpha over durationMs and then gives it toVisibility. A view that is to
     * be shown is made visible first (from alpha 0 if it was hidden), so the fade can be seen.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int durationMs) {
        if (toVisibility == View.VISIBLE && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .setDuration(durationMs)
                .alpha(toAlpha)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * When the shown sensor (SensorManager.sensor) is neither selected nor connected any more, the
     * link is lost for good: says so in a Toast and, when finishIfLost is set, closes the screen.
     */
    public static void checkForDisconnection(Context context, Activity activity, boolean finishIfLost) {
        closeIfLost(context, activity, SensorManager.sensor, finishIfLost);
    }

    /**
     * The broadcast-receiver form of checkForDisconnection: when the service closes a link and
     * the given sensor is the one lost, says so and closes the screen.
     */
    public static void checkIntent(String action, Context context, Activity activity, Sensor sensor) {
        if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CLOSED".equals(action))
            closeIfLost(context, activity, sensor, true);
    }

    private static void closeIfLost(Context context, Activity activity, Sensor sensor, boolean finish) {
        if (sensor != null && !sensor.isSelected && !sensor.isConnected) {
            Toast.makeText(context, "Sensor " + sensor.name.trim() + " disconnected.", Toast.LENGTH_SHORT).show();
            if (finish)
                activity.finish();
        }
    }

    /**
     * Sends one message over SMTP with the file at filePath attached under attachmentName. The
     * server and sender come from res/values/smtp.xml. A Toast says whether the mail went out.
     */
    public static class SendEmailASyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String filePath;
        private final String attachmentName;
        private final String recipient;
        private final String subject;

        public SendEmailASyncTask(Context context, String filePath, String attachmentName,
                                  String recipient, String subject) {
            this.context = context;
            this.filePath = filePath;
            this.attachmentName = attachmentName;
            this.recipient = recipient;
            this.subject = subject;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Properties props = new Properties();
            props.put("mail.smtp.host", context.getString(R.string.smtp_host));
            props.put("mail.smtp.port", String.valueOf(context.getResources().getInteger(R.integer.smtp_port)));
            Session session = Session.getInstance(props);
            try {
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(context.getString(R.string.smtp_sender)));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                message.setSubject(subject);

                MimeBodyPart text = new MimeBodyPart();
                text.setText("Attached: " + attachmentName);

                MimeBodyPart attachment = new MimeBodyPart();
                attachment.setDataHandler(new DataHandler(new FileDataSource(filePath)));
                attachment.setFileName(attachmentName);
                // base64 keeps the file's bytes: as 7bit, SMTP would turn its LF line ends into CRLF.
                attachment.setHeader("Content-Transfer-Encoding", "base64");

                MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(text);
                multipart.addBodyPart(attachment);
                message.setContent(multipart);

                Transport.send(message);
                return true;
            } catch (Exception e) {
                Log.e(Globals.APP_TAG, "Error sending e-mail", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent)
                Toast.makeText(context, "E-mail sent.", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "E-mail could not be sent. Please try again.", Toast.LENGTH_LONG).show();
        }
    }
}
