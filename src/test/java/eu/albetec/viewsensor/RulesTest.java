package eu.albetec.viewsensor;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import eu.albetec.viewsensor.run.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void bltFramesRecords() throws Exception {
        BluetoothDevice device = Host.pair("sensor", "00:11:22:33:44:55");
        OutputStream sensor = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        final Blt blt = new Blt(Robolectric.buildActivity(Activity.class).get());
        final CountDownLatch connected = new CountDownLatch(1);
        blt.setCommunicationCallback(new Blt.CommunicationCallback() {
            public void onConnect(BluetoothDevice device) { connected.countDown(); }
            public void onDisconnect(BluetoothDevice device, String message) { }
            public void onMessage(String message) { }
            public void onError(String message) { }
            public void onConnectError(BluetoothDevice device, String message) { }
            public void onByte() { }
        });
        blt.connectToDevice(device);
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        // No record: false after a wait in real time.
        long start = System.currentTimeMillis();
        assertFalse(blt.Ricevi());
        assertTrue(System.currentTimeMillis() - start >= 900);

        // A record that arrives in pieces is taken whole, and the next one stays for the next call.
        FutureTask<Boolean> ricevi = new FutureTask<>(blt::Ricevi);
        new Thread(ricevi).start();
        sensor.write(new byte[]{3, 'a'});
        sensor.flush();
        Thread.sleep(300);
        assertFalse(ricevi.isDone());
        sensor.write(new byte[]{(byte) 200, 'c', 1, 'x'});
        sensor.flush();
        assertTrue(ricevi.get());
        assertEquals(3, blt.NByte);
        assertEquals("a\u00c8c", new String(blt.Result, 0, 3));
        assertTrue(blt.Ricevi());
        assertEquals(1, blt.NByte);
        assertEquals('x', blt.Result[0]);

        sensor.write(new byte[]{2, 1});
        sensor.flush();
        Thread.sleep(100);
        assertTrue(blt.DataAvailable());
        blt.ClearInBuffer();
        assertFalse(blt.DataAvailable());
    }

    @Test
    public void chartSumsWhileIntegIsSet() {
        CanvasView chart = new CanvasView(RuntimeEnvironment.getApplication(), null);
        Barra up = new Barra(), dn = new Barra();
        int[] values = {10, 20, 30, 5, 7};
        boolean[] integ = {true, true, false, true, true};
        for (int i = 0; i < values.length; i++) {
            up.valore = values[i];
            up.integ = integ[i];
            up.IniTempoAnd = i == 1;
            up.EndTempoAnd = i == 2;
            chart.AddBarr(up, dn);
        }
        int[] sums = {10, 30, 0, 5, 12};
        int[] and = {0, 1, 1, 0, 0};
        for (int i = 0; i < values.length; i++) {
            assertEquals(sums[i], chart.barre.get(i)[4]);
            assertEquals(0, chart.barre.get(i)[5]);
            assertEquals(and[i], chart.barre.get(i)[3]);
        }
        chart.ClearBarre();
        assertEquals(0, chart.barre.size());
    }

    @Test
    public void sensorModels() {
        Sensore s = new Sensore();
        s.tipo = 7;
        s.ver_h = 1;
        s.ver_l = 3;
        s.Componi();
        assertEquals("VIPER-K-DT  Ver. 1.3", s.Nome);
        assertEquals(2, s.TipoForm);
        assertEquals(8000, s.MaxIntegrale);
        assertTrue(s.ConBatteria && s.ConQuiete);

        // KAPTUR-K has no battery, unlike the other K models; F models have neither flag.
        s.tipo = 11;
        s.Componi();
        assertFalse(s.ConBatteria);
        assertTrue(s.ConQuiete);
        s.tipo = 14;
        s.Componi();
        assertEquals("MOSKITO-F  Ver. 1.3", s.Nome);
        assertFalse(s.ConBatteria || s.ConQuiete);
        assertEquals(15000, s.MaxIntegrale);

        // An unknown code leaves every field as it was.
        s.tipo = 40;
        s.Componi();
        assertEquals("MOSKITO-F  Ver. 1.3", s.Nome);
        assertEquals(4, s.TipoForm);
    }
}
