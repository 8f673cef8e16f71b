/*
 * Starts the app under Robolectric, its host here, with the sensor stand-in paired: it prints
 * Select's screen, taps the first row as a user would, and prints main_view once the sensor is
 * identified and running. Run it with the README's start command.
 */
package eu.albetec.viewsensor.run;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import eu.albetec.viewsensor.R;
import eu.albetec.viewsensor.Select;
import eu.albetec.viewsensor.main_view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class Launch {

    @Test
    public void start() throws Exception {
        BluetoothDevice device = Host.pair("VIPER sensor", "00:11:22:33:44:55");
        new Sensor(device, 5, 1, 3);

        Select select = Robolectric.buildActivity(Select.class).setup().get();
        Toolbar bar = (Toolbar) select.findViewById(R.id.my_toolbar);
        System.out.println("== Select: " + bar.getTitle() + " | " + bar.getSubtitle());
        ListView list = (ListView) select.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  row " + i + ": " + list.getItemAtPosition(i));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(select).getNextStartedActivity();
        final main_view view = Robolectric.buildActivity(main_view.class, intent).setup().get();
        final Toolbar title = (Toolbar) view.findViewById(R.id.my_toolbar);
        Host.waitFor(() -> String.valueOf(title.getSubtitle()).contains(view.getString(R.string.running)), 20000);
        System.out.println("== main_view:" + title.getTitle() + " |" + title.getSubtitle());
        System.out.println("  battery: " + ((TextView) view.findViewById(R.id.batteria)).getText());
        System.out.println("  temperature: " + ((TextView) view.findViewById(R.id.temperatura)).getText());
    }
}
