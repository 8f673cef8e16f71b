package eu.albetec.viewsensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import eu.albetec.viewsensor.run.Host;
import eu.albetec.viewsensor.run.RealSleep;
import eu.albetec.viewsensor.run.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class MainViewTest {

    private static int visibility(main_view view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void connectsAndIdentifiesTheSensor() throws Exception {
        main_view view = App.start(13);
        Toolbar bar = (Toolbar) view.findViewById(R.id.my_toolbar);
        App.waitSubtitle(view, R.string.running);
        assertEquals(" WPM/WRM300EXT", String.valueOf(bar.getTitle()));
        assertEquals(View.VISIBLE, visibility(view, R.id.batteria));
        assertEquals(View.VISIBLE, visibility(view, R.id.sideSelect));
        assertEquals(View.VISIBLE, visibility(view, R.id.temperatura));

        // Bluetooth turned off goes back to Select.
        view.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Select.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // Closing it keeps the process, and with it Select, running.
        view.onDestroy();
        assertTrue(view.isFinishing());
    }

    @Test
    public void runsWhenTheSensorNeverAnswersIdentify() throws Exception {
        App.sensor(1).ignored = 10;
        main_view view = App.open();
        // Identification gives up after five resends and the run starts unidentified.
        assertTrue(Host.waitFor(() -> App.sensor.running, 30000));
        assertEquals(" sensor", String.valueOf(((Toolbar) view.findViewById(R.id.my_toolbar)).getTitle()));
    }

    @Test
    public void modelWithoutBatteryOrSides() throws Exception {
        main_view view = App.start(2);
        App.waitSubtitle(view, R.string.running);
        assertEquals(View.GONE, visibility(view, R.id.batteria));
        assertEquals(View.GONE, visibility(view, R.id.sideSelect));
    }

    @Test
    public void retriesAFailedConnectAfterThreeSeconds() throws Exception {
        BluetoothDevice device = Host.pair("sensor", "00:11:22:33:44:55");
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        main_view view = App.open();
        App.waitSubtitle(view, R.string.tray3sec);
        assertEquals(" sensor", String.valueOf(((Toolbar) view.findViewById(R.id.my_toolbar)).getTitle()));

        // The sensor comes on: a new socket, with the stand-in at its far end.
        ShadowBluetoothDevice.reset();
        new Sensor(device, 1, 1, 7);
        App.waitSubtitle(view, R.string.running);
    }

    @Test
    public void reconnectsAfterTheLinkDrops() throws Exception {
        main_view view = App.start(1);
        App.waitSubtitle(view, R.string.running);
        App.sensor.drop();
        String reconnecting = " " + view.getString(R.string.reconnecting);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        while (!App.subtitle(view).equals(reconnecting) && System.currentTimeMillis() < end)
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
        assertEquals(reconnecting, App.subtitle(view));
    }

    @Test
    public void showsTheLiveSignal() throws Exception {
        App.sensor(1).battery = 600;
        App.sensor.temperature = 250;
        main_view view = App.open();
        App.waitSubtitle(view, R.string.running);
        final CanvasView canvas = (CanvasView) view.findViewById(R.id.signature_canvas);
        assertTrue(Host.waitFor(() -> canvas.barre.size() > 5, 5000));
        // 600 × 13.28 / 1000 V and (250 × 3.22 − 500) / 10 degrees.
        assertEquals("8.0V ", ((TextView) view.findViewById(R.id.batteria)).getText().toString());
        assertEquals("30.5° ", ((TextView) view.findViewById(R.id.temperatura)).getText().toString());
        // The integration levels: 1.5 times the sensor's, whose are 20 times its trims.
        assertEquals(150 * 20, canvas.ValIntegUP);
        assertEquals(150 * 30, canvas.MaxIntegUP);

        assertFalse(view.findViewById(R.id.btnSetup).isEnabled());
        view.findViewById(R.id.btnStop).performClick();
        assertFalse(App.sensor.running);
        assertTrue(view.findViewById(R.id.btnSetup).isEnabled());
        assertTrue(view.findViewById(R.id.btnInfo).isEnabled());
        assertEquals(view.getString(R.string.run), ((TextView) view.findViewById(R.id.btnStop)).getText().toString());

        // Run again with the cover open: the run does not start and the subtitle says why.
        App.sensor.coverOpen = true;
        view.findViewById(R.id.btnStop).performClick();
        App.waitSubtitle(view, R.string.coveropen);
        assertFalse(App.sensor.running);
        App.sensor.coverOpen = false;
        App.waitSubtitle(view, R.string.running);
        assertTrue(App.sensor.running);
    }

    @Test
    public void sendsTheChosenSide() throws Exception {
        main_view view = App.start(13);
        App.stop(view);
        assertEquals(1, App.sensor.side);
        view.findViewById(R.id.sideSelect).performClick();
        view.findViewById(R.id.btnStop).performClick();
        App.waitSubtitle(view, R.string.running);
        assertEquals(2, App.sensor.side);
        App.stop(view);
        view.findViewById(R.id.sideSelect).performClick();
        view.findViewById(R.id.btnStop).performClick();
        App.waitSubtitle(view, R.string.running);
        assertEquals(0, App.sensor.side);
    }
}
