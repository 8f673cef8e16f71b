package eu.albetec.viewsensor;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import eu.albetec.viewsensor.run.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    @Test
    public void loadsTheManual() throws Exception {
        final byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes("US-ASCII");
        URL url = new URL(Robolectric.buildActivity(manual_view.class).get().getString(R.string.manual_url));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(pdf);
            }
        });
        server.start();
        try {
            final View view = Robolectric.buildActivity(manual_view.class).setup().get().findViewById(R.id.pdfv);
            Host.waitFor(() -> view.getContentDescription() != null, 5000);
            assertEquals(pdf.length + " bytes", view.getContentDescription());
        } finally {
            server.stop(0);
        }

        // With no server the view stays empty.
        final View view = Robolectric.buildActivity(manual_view.class).setup().get().findViewById(R.id.pdfv);
        assertFalse(Host.waitFor(() -> view.getContentDescription() != null, 1000));
        assertNull(view.getContentDescription());
    }
}
