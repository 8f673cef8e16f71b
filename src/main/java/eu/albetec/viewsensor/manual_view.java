/*
 * Downloads the manual PDF from the URL in the manual_url resource on a background AsyncTask and
 * displays it in the PDFView once the download is done.
 */
package eu.albetec.viewsensor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class manual_view extends AppCompatActivity {

    private PDFView pdfview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_view);
        pdfview = (PDFView) findViewById(R.id.pdfv);
        new RetrievePDFStream().execute(getString(R.string.manual_url));
    }



    /**
     * A stream is returned only for an HTTP 200 response; any other code or an IOException yields
     * null.
     */
    class RetrievePDFStream extends AsyncTask<String, Void, InputStream>{
        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if(urlConnection.getResponseCode() == 200){
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (IOException e){
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // This runs on the UI thread; the stream it passes to the viewer can be null.
            pdfview.fromStream(inputStream).load();
        }
    }

}
