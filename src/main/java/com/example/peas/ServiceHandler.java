package com.example.peas;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends the screen's requests to the backend. When the system property peas.servidor is set
 * (for example http://localhost:8080), the request goes to that server in place of the one the
 * URL names, keeping the URL's path.
 */
public class ServiceHandler {

    /**
     * Posts the params form-encoded to url and returns the answer's body, or null when the call
     * fails. Method 1, the only one the screen passes, is a POST.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            String servidor = System.getProperty("peas.servidor");
            if (servidor != null) {
                url = servidor + URI.create(url).getPath();
            }
            StringBuilder cuerpo = new StringBuilder();
            for (NameValuePair p : params) {
                if (cuerpo.length() > 0) cuerpo.append('&');
                cuerpo.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(cuerpo.toString().getBytes("UTF-8"));
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    respuesta.write(buffer, 0, n);
                }
                return respuesta.toString("UTF-8");
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            Log.e("ServiceHandler", "Sin respuesta de " + url, e);
            return null;
        }
    }
}
