/*
 * Robolectric tests of the sensor chooser: devices paired with Host.pair must appear in Select's
 * list, a long pull must refresh it, Bluetooth turning off and on must disable and re-enable it,
 * and a tapped row's position must reach main_view. The second test takes an unpaired device
 * through Scan, from a discovery broadcast to a bond. Each broadcast or gesture is followed by
 * idling the main looper, since the receivers and posted work run only then.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.albetec.viewsensor.run.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /**
     * Reads the adapter's items rather than the laid-out child views, so rows scrolled off screen
     * are counted too.
     */
    private static String[] rows(ListView list) {
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = (String) list.getItemAtPosition(i);
        return rows;
    }

    private static void send(Select select, int state) {
        select.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Delivering the broadcast alone does not run the receiver; idling the main looper does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pull gesture; then the refresh spinner's animation ends, as a drawn frame would end it. */
    private static void pull(ViewGroup view, float dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves come in 50-pixel steps from y 10: for dy 300 they stop at 260 and the up event
        // lands at 300, and for dy 1500 they stop at 1460.
        for (int y = 10; y <= dy; y += 50)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's view animations never call View.onAnimationEnd, where the spinner calls
        // the refresh listener.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected, so reflection needs access switched on.
        end.setAccessible(true);
        // Invoking it on every child reaches the spinner without depending on its index.
        for (int i = 0; i < view.getChildCount(); i++)
            end.invoke(view.getChildAt(i));
    }

    @Test
    public void choosesAPairedSensor() throws Exception {
        Host.pair("Sensor B", "00:00:00:00:00:02");
        Host.pair("Sensor A", "00:00:00:00:00:01");
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertTrue(shadowOf(help).getMessage().toString().startsWith(select.getString(R.string.helpstart1)));
        ListView list = (ListView) select.findViewById(R.id.list);
        // Sensor B is paired first, yet the rows must come out as A then B.
        assertEquals("[Sensor A, Sensor B]", java.util.Arrays.toString(rows(list)));

        // A short pull does nothing; one past the slide distance refreshes the rows.
        Host.pair("Sensor C", "00:00:00:00:00:03");
        ViewGroup pull = (ViewGroup) select.findViewById(R.id.pull_to_refresh);
        // Sensor C is already paired, so a count still at 2 shows that the 300-pixel pull did not
        // refresh.
        pull(pull, 300);
        assertEquals(2, list.getCount());
        pull(pull, 1500);
        assertEquals("[Sensor A, Sensor B, Sensor C]", java.util.Arrays.toString(rows(list)));
        // A list longer than the screen refreshes too.
        for (int i = 4; i <= 15; i++)
            Host.pair("Sensor " + i, String.format("00:00:00:00:00:%02d", i));
        // The first pull loads 15 rows, but fewer than 15 are laid out as children; the second
        // pull therefore starts on a list longer than the screen and must still refresh.
        pull(pull, 1500);
        assertTrue(list.getChildCount() < 15);
        pull(pull, 1500);
        assertEquals(15, list.getCount());

        send(select, BluetoothAdapter.STATE_OFF);
        assertFalse(list.isEnabled());
        assertEquals("Turn on bluetooth", ShadowToast.getTextOfLatestToast());
        // The 15 rows must survive Bluetooth going off and back on.
        send(select, BluetoothAdapter.STATE_ON);
        assertTrue(list.isEnabled());
        assertEquals(15, list.getCount());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(main_view.class.getName(), intent.getComponent().getClassName());
        // The extra "pos" carries the clicked position, here 1, and Select finishes so that back
        // does not return to it.
        assertEquals(1, intent.getIntExtra("pos", -1));
        assertTrue(select.isFinishing());
    }

    @Test
    public void pairsASensorThatIsNotInTheList() {
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        select.findViewById(R.id.not_in_list).performClick();
        Scan scan = App.next(Scan.class);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:00:00:00:00:09");
        shadowOf(found).setName("New sensor");
        // Lets the bond that the row tap asks for succeed, so the bond state can reach
        // BOND_BONDED.
        shadowOf(found).setCreatedBond(true);
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The ACTION_FOUND receiver runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) scan.findViewById(R.id.list);
        assertEquals("[New sensor]", java.util.Arrays.toString(rows(list)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(scan.isFinishing());
    }
}
