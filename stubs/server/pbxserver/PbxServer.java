/*
 * Stand-in for the company PBX's provisioning web API, used to run and test the app on this
 * machine. It is not the real server: it serves the companies and people of the PBX directory file
 * (stubs/pbx-directory.tsv) and keeps auth tokens and call forwarding in memory only.
 *
 *   GET  /                    200, for AppController.isServerReachable
 *   GET  /api/realm?company=  company name (any case) or realm -> {"company","realm","api_key"}
 *   GET  /api/contacts        header X-Api-Key -> {"contacts":[{"id","first_name","last_name",
 *                             "extension","presence","devices":[...]}]}
 *   POST /api/auth-token      header X-Api-Key -> {"account_id","auth_token"}
 *   POST /api/call-forwarding header X-Auth-Token, form account_id, user, number, enabled=true|false
 *                             -> {"user","enabled","number"}
 * Errors are {"message": "..."} with a 4xx status.
 *
 * Run: java stubs/server/pbxserver/PbxServer.java [port] [directory-file]
 */
package pbxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PbxServer {

    static class Company {
        String name, realm, apiKey;
    }

    static class Person {
        String realm, id, firstName, lastName, extension, presence;
        List<String> devices = new ArrayList<>();
    }

    private final List<Company> companies = new ArrayList<>();
    private final List<Person> people = new ArrayList<>();
    /** auth token -> realm of the company it was made for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device user name -> number its calls are forwarded to */
    private final Map<String, String> forwarding = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path directory = Paths.get(args.length > 1 ? args[1] : System.getProperty("pbx.directory", "stubs/pbx-directory.tsv"));
        PbxServer pbxServer = start(port, directory);
        System.out.println("PBX provisioning API stand-in serving " + pbxServer.url());
    }

    /** Starts serving the directory on 127.0.0.1; port 0 picks a free port. */
    public static PbxServer start(int port, Path directory) throws IOException {
        PbxServer pbxServer = new PbxServer();
        pbxServer.load(directory);
        pbxServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pbxServer.server.createContext("/", pbxServer::handle);
        pbxServer.server.start();
        return pbxServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The number the user's calls are forwarded to, or null when forwarding is off. */
    public String forwardingOf(String user) {
        return forwarding.get(user);
    }

    private void load(Path directory) throws IOException {
        for (String line : Files.readAllLines(directory, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("company")) {
                Company company = new Company();
                company.name = f[1];
                company.realm = f[2];
                company.apiKey = f[3];
                companies.add(company);
            } else if (f[0].equals("person")) {
                Person person = new Person();
                person.realm = f[1];
                person.id = f[2];
                person.firstName = f[3];
                person.lastName = f[4];
                person.extension = f[5];
                person.presence = f[6];
                // Only the SIP user names are kept; the passwords are never served.
                for (String device : f[7].split(",")) {
                    person.devices.add(device.split(":")[0]);
                }
                people.add(person);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                send(exchange, 200, "{\"message\":\"PBX provisioning API stand-in\"}");
            } else if (method.equals("GET") && path.equals("/api/realm")) {
                realm(exchange);
            } else if (method.equals("GET") && path.equals("/api/contacts")) {
                contacts(exchange);
            } else if (method.equals("POST") && path.equals("/api/auth-token")) {
                authToken(exchange);
            } else if (method.equals("POST") && path.equals("/api/call-forwarding")) {
                callForwarding(exchange);
            } else {
                send(exchange, 404, error("Not found: " + method + " " + path));
            }
        } finally {
            exchange.close();
        }
    }

    private void realm(HttpExchange exchange) throws IOException {
        String name = params(exchange.getRequestURI().getRawQuery()).getOrDefault("company", "");
        for (Company company : companies) {
            if (company.name.equalsIgnoreCase(name) || company.realm.equalsIgnoreCase(name)) {
                send(exchange, 200, "{\"company\":" + quote(company.name) + ",\"realm\":" + quote(company.realm)
                        + ",\"api_key\":" + quote(company.apiKey) + "}");
                return;
            }
        }
        send(exchange, 404, error("Unknown company: " + name));
    }

    private void contacts(HttpExchange exchange) throws IOException {
        Company company = companyOfKey(exchange);
        if (company == null) {
            send(exchange, 401, error("Invalid API key"));
            return;
        }
        StringBuilder json = new StringBuilder("{\"contacts\":[");
        for (Person person : people) {
            if (!person.realm.equals(company.realm)) {
                continue;
            }
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"id\":").append(quote(person.id))
                    .append(",\"first_name\":").append(quote(person.firstName))
                    .append(",\"last_name\":").append(quote(person.lastName))
                    .append(",\"extension\":").append(quote(person.extension))
                    .append(",\"presence\":").append(quote(person.presence))
                    .append(",\"devices\":[");
            for (int i = 0; i < person.devices.size(); i++) {
                json.append(i > 0 ? "," : "").append(quote(person.devices.get(i)));
            }
            json.append("]}");
        }
        send(exchange, 200, json.append("]}").toString());
    }

    private void authToken(HttpExchange exchange) throws IOException {
        Company company = companyOfKey(exchange);
        if (company == null) {
            send(exchange, 401, error("Invalid API key"));
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), company.realm);
        send(exchange, 200, "{\"account_id\":" + quote(company.realm) + ",\"auth_token\":" + quote(token.toString()) + "}");
    }

    private void callForwarding(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        String realm = token == null ? null : tokens.get(token);
        if (realm == null || !realm.equals(form.get("account_id"))) {
            send(exchange, 401, error("Invalid auth token"));
            return;
        }
        String user = form.getOrDefault("user", "");
        boolean known = false;
        for (Person person : people) {
            known |= person.realm.equals(realm) && person.devices.contains(user);
        }
        if (!known) {
            send(exchange, 404, error("Unknown user: " + user));
            return;
        }
        boolean enabled = "true".equals(form.get("enabled"));
        String number = form.getOrDefault("number", "");
        if (enabled) {
            if (!number.matches("\\+?[0-9]+")) {
                send(exchange, 400, error("Invalid number"));
                return;
            }
            forwarding.put(user, number);
        } else {
            forwarding.remove(user);
        }
        send(exchange, 200, "{\"user\":" + quote(user) + ",\"enabled\":" + enabled
                + ",\"number\":" + (enabled ? quote(number) : "null") + "}");
    }

    private Company companyOfKey(HttpExchange exchange) {
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        for (Company company : companies) {
            if (company.apiKey.equals(key)) {
                return company;
            }
        }
        return null;
    }

    /** Decodes a query string or a form body (a=1&b=2). */
    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String error(String message) {
        return "{\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
