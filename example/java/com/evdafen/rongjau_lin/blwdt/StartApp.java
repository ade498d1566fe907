/*
 * Runs the app's start-up under Robolectric's simulated Android and saves one image of the first
 * screen. Everything MainActivity.onCreate reaches for has to exist before the activity is built:
 * the granted permissions, an enabled adapter, media info for its sounds, and a registered binder
 * for BluetoothLeService. Only after setup() do the two StandInSensor objects advertise. The main
 * looper is then drained, so the drawn screen shows whatever that advertising produced.
 */
package com.evdafen.rongjau_lin.blwdt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evdafen.rongjau_lin.blwdt.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (run: mvn -B test -Dtest=StartApp). It does the
 * host's part only: permissions, Bluetooth switched on, the app's sounds known, two stand-in
 * sensors advertising; then it launches MainActivity and saves the screen to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every data source reports a 500 ms duration and no preparation delay, so the app's sound
        // players can prepare without real media files.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        StandInSensor line = new StandInSensor("00:11:22:33:44:01", "Suction line", "A1234", true);
        StandInSensor liquid = new StandInSensor("00:11:22:33:44:02", "Liquid line", "B5678", false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advertising comes after setup(), which has already run onResume and with it the
        // activity's scan start.
        line.advertise();
        liquid.advertise();
        // Runs the main-thread work that is due now, such as list updates, before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view that has not been laid out still
        // yields a 1×1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target in the working directory Maven runs the
        // test from.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started; screen saved to " + png.getAbsolutePath());
    }
}
