/*
 * Stand-in for the PDF renderer com.github.barteksc.pdfviewer.PDFView, which no registry here
 * serves. It draws nothing: load() reads the whole document and shows its size in bytes as the
 * view's content description. Only the members that the app calls are here.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        /** A null stream loads nothing. */
        public void load() {
            if (stream == null)
                return;
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try {
                for (int n; (n = stream.read(chunk)) > 0; )
                    document.write(chunk, 0, n);
                stream.close();
            } catch (IOException e) {
                return;
            }
            setContentDescription(document.size() + " bytes");
        }
    }
}
