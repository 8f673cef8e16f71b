package eu.albetec.viewsensor;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import eu.albetec.viewsensor.run.Host;
import eu.albetec.viewsensor.run.Sensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does: Select, then the first row, with a sensor stand-in paired. */
class App {

    static Sensor sensor;

    static Sensor sensor(int tipo) throws Exception {
        return sensor = new Sensor(Host.pair("sensor", "00:11:22:33:44:55"), tipo, 1, 7);
    }

    static main_view start(int tipo) throws Exception {
        sensor(tipo);
        return open();
    }

    static main_view open() {
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(select).getNextStartedActivity();
        return Robolectric.buildActivity(main_view.class, intent).setup().get();
    }

    static String subtitle(main_view view) {
        return String.valueOf(((Toolbar) view.findViewById(R.id.my_toolbar)).getSubtitle());
    }

    static void waitSubtitle(final main_view view, int string) {
        final String s = " " + view.getString(string);
        assertTrue(s, Host.waitFor(() -> subtitle(view).equals(s), 15000));
    }

    /** Waits for the automatic run, then presses Stop. */
    static void stop(main_view view) {
        waitSubtitle(view, R.string.running);
        view.findViewById(R.id.btnStop).performClick();
    }

    /** Presses Setup or Info and returns the screen that it opened. */
    static <T extends android.app.Activity> T press(main_view view, int button, Class<T> type) {
        view.findViewById(button).performClick();
        return next(type);
    }

    /** The activity that the app started last, built and set up. */
    static <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
