// Stand-in for the registry's remote services, which can't be had here: one small HTTPS server on
// 127.0.0.1:443 that answers the app's requests from the data in stubs/server/registro.txt. Its
// certificate (stubs/server/server.p12) names every host the app calls and is signed by the CA in
// src/main/assets/cba.crt; stubs/hosts maps those names to this machine.
// Alone: mvn -B test-compile exec:java -Dexec.mainClass=registry.RegistryServer -Dexec.classpathScope=test
package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistryServer {

    static final String DIR = "stubs/server/";
    static final Map<String, String[]> people = new LinkedHashMap<>();
    static final Map<String, List<String>> consulates = new LinkedHashMap<>();
    public static final Map<String, byte[]> actas = new HashMap<>();
    public static final List<Map<String, String>> transfers = new ArrayList<>();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Registry stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the server once in this JVM; a server already listening on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(DIR + "registro.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("persona")) {
                people.put(f[1], f);
            } else if (f[0].equals("pais")) {
                consulates.put(f[1], List.of(f[2].split(",")));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", RegistryServer::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                byte[] pdf = actas.get(path.substring(path.lastIndexOf('/') + 1));
                send(ex, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json;
            if (path.endsWith("/consulta_dni_barra_mov_vh")) {
                json = consultaDni(form);
            } else if (path.endsWith("/obtenPaises")) {
                json = paises();
            } else if (path.endsWith("/consultaDisponibilidad")) {
                json = traslado(form);
            } else {
                json = acta(form);
            }
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The DNI card whose QR code is corre (the app sends it in lower case). */
    static String consultaDni(Map<String, String> form) {
        String code = form.getOrDefault("corre", "");
        for (String[] p : people.values()) {
            if (p[8].equalsIgnoreCase(code)) {
                return "[{\"typ\":\"1\",\"dni\":" + q(p[1]) + ",\"nombres\":" + q(p[2]) + ",\"apellidos\":" + q(p[3])
                        + ",\"nacimiento\":" + q(p[4]) + ",\"lugar\":" + q(p[5]) + ",\"estado\":\"Vigente\"}]";
            }
        }
        return entry("0", "El código consultado no corresponde a ningún DNI registrado");
    }

    static String paises() {
        StringBuilder json = new StringBuilder("[{\"typ\":\"1\",\"paises\":[");
        for (Map.Entry<String, List<String>> c : consulates.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"pais\":").append(q(c.getKey()))
                    .append(",\"consulados\":[");
            for (int i = 0; i < c.getValue().size(); i++) {
                json.append(i == 0 ? "" : ",").append(q(c.getValue().get(i)));
            }
            json.append("]}");
        }
        return json.append("]}]").toString();
    }

    static synchronized String traslado(Map<String, String> form) {
        List<String> list = consulates.get(form.get("pais"));
        if (!people.containsKey(form.get("dni"))) {
            return entry("0", "El número de identidad no está registrado");
        } else if (form.getOrDefault("foto", "").isEmpty()) {
            return entry("0", "Debe tomar su fotografía");
        } else if (list == null || !list.contains(form.get("cons"))) {
            return entry("0", "El consulado no pertenece al país seleccionado");
        }
        transfers.add(form);
        return entry("1", "Su solicitud de traslado fue registrada con el número " + transfers.size());
    }

    /** The birth certificate of the requester, or of the child (hijo) whose father or mother he is. */
    static synchronized String acta(Map<String, String> form) {
        String[] person = people.get(decode(form.getOrDefault("dni", "")));
        String child = form.getOrDefault("hijo", "");
        if (person == null) {
            return entry("1", "No se encontró el número de identidad solicitado");
        }
        if (!child.isEmpty()) {
            String[] c = people.get(decode(child));
            if (c == null || !(c[6].equals(person[1]) || c[7].equals(person[1]))) {
                return entry("1", "El número de identidad no corresponde a un hijo(a) del solicitante");
            }
            person = c;
        }
        String id = String.valueOf(actas.size() + 1);
        actas.put(id, actaPdf(person, "https://qr.docs.example/" + id));
        return "[{\"typ\":\"2\",\"pdf\":" + q(Base64.getEncoder().encodeToString(actas.get(id))) + "}]";
    }

    static byte[] actaPdf(String[] p, String validation) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            doc.getDocumentInformation().setTitle("Acta de nacimiento " + p[1]);
            String[] lines = {"ACTA DE NACIMIENTO", "Nombre: " + p[2] + " " + p[3], "Identidad: " + p[1],
                    "Fecha de nacimiento: " + p[4], "Lugar de nacimiento: " + p[5], "Padre: " + name(p[6]),
                    "Madre: " + name(p[7]), "Valide este documento en " + validation};
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.newLineAtOffset(60, 720);
                for (String line : lines) {
                    text.showText(line);
                    text.newLineAtOffset(0, -24);
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String name(String dni) {
        String[] p = people.get(dni);
        return p == null ? "-" : p[2] + " " + p[3];
    }

    // Rows of the table that the app's CodeEncoder writes each digit with; the row is the digit's
    // position, the column the digit plus an offset taken from the first two letters.
    static final String[] TABLE = {"bdfikymvrg", "acehjznwql", "rmybvgfkid", "qnzaxlejhc", "gmkbdvriyf",
            "lnjaczqhte", "dfvrmkibgy", "cexqnjhalz", "kvrandehsc", "joldeizrgh", "dnaurgboze", "hkmrinesac",
            "tayocewlpz"};

    /** Reads a DNI written by CodeEncoder.encodeText: two letters, one letter a digit, two letters. */
    static String decode(String code) {
        if (code.length() != TABLE.length + 4) {
            return "";
        }
        int offset = (code.charAt(0) + code.charAt(1)) % 10;
        StringBuilder dni = new StringBuilder();
        for (int x = 0; x < TABLE.length; x++) {
            int column = TABLE[x].indexOf(code.charAt(x + 2));
            if (column < 0) {
                return "";
            }
            dni.append((column - offset + 10) % 10);
        }
        return dni.toString();
    }

    static String entry(String typ, String msg) {
        return "[{\"typ\":\"" + typ + "\",\"msg\":" + q(msg) + "}]";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
