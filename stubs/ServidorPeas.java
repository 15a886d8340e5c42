/*
 * Stand-in for the app's PHP backend, to try and test the app on this machine: it serves
 * /app/listarbomba.php, /app/datosbm.php and /app/grabarbm.php with the JSON the screen reads.
 * JDK only. Start it from the project's root: java stubs/ServidorPeas.java PORT
 * The pumps of each tetoma and their latest readings are read at start from stubs/bombas.txt;
 * saved readings are kept in memory, as the pump's latest, until it stops.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServidorPeas {
    static class Bomba {
        String tetoma, id, nombre, codigo, b1, b2, b3;
    }

    /** The pumps by name, the name being what the app sends as the chosen pump. */
    static final Map<String, Bomba> bombas = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String linea : Files.readAllLines(Paths.get("stubs", "bombas.txt"))) {
            if (linea.isBlank() || linea.startsWith("#")) continue;
            String[] c = linea.split(";");
            Bomba b = new Bomba();
            b.tetoma = c[0]; b.id = c[1]; b.nombre = c[2]; b.codigo = c[3];
            b.b1 = c[4]; b.b2 = c[5]; b.b3 = c[6];
            bombas.put(b.nombre, b);
        }
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        servidor.createContext("/app/listarbomba.php", ex -> {
            String etoma = formulario(ex).get("etoma");
            StringBuilder json = new StringBuilder("{\"frutas\":[" + fila("0", "Seleccione PEAS", ""));
            for (Bomba b : bombas.values()) {
                if (b.tetoma.equals(etoma)) json.append(',').append(fila(b.id, b.nombre, b.codigo));
            }
            responder(ex, json.append("]}").toString());
        });
        servidor.createContext("/app/datosbm.php", ex -> {
            Bomba b = bombas.get(formulario(ex).get("bomba"));
            responder(ex, "{\"datosbomba\":[" + (b == null ? "" : "{\"id\":" + b.id + ",\"B1\":" + texto(b.b1)
                    + ",\"B2\":" + texto(b.b2) + ",\"B3\":" + texto(b.b3) + "}") + "]}");
        });
        servidor.createContext("/app/grabarbm.php", ex -> {
            Map<String, String> f = formulario(ex);
            Bomba b = bombas.get(f.get("peas"));
            if (b == null || !b.tetoma.equals(f.get("t_etoma"))) {
                responder(ex, "{\"error\":true,\"message\":"
                        + texto("La bomba " + f.get("peas") + " no es de la toma " + f.get("t_etoma")) + "}");
                return;
            }
            b.b1 = f.get("Lec1");
            b.b2 = f.get("Lec2");
            b.b3 = f.get("Lec3");
            System.out.println("grabarbm " + f);
            responder(ex, "{\"error\":false}");
        });
        servidor.start();
        System.out.println("ServidorPeas escuchando en http://localhost:" + args[0]);
    }

    static String fila(String id, String nombre, String codigo) {
        return "{\"id\":" + id + ",\"nombreplanta\":" + texto(nombre) + ",\"codigoPEAS\":" + texto(codigo) + "}";
    }

    static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The form-encoded fields of a POST's body. */
    static Map<String, String> formulario(HttpExchange ex) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                campos.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return campos;
    }

    static void responder(HttpExchange ex, String json) throws IOException {
        byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
