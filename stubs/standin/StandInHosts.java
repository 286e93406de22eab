// Stand-in hosts: starts the job server, ES manage service and SFTP server stand-ins on the
// localhost ports that application.properties names. None of them is the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class StandInHosts {

    private StandInHosts() {
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = StandInHosts.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        }
        JobServerStandIn.start(Integer.parseInt(properties.getProperty("stub.job.server.port")));
        EsManageStandIn.start(URI.create(properties.getProperty("es.manage.service")).getPort(),
                Paths.get(properties.getProperty("stub.es.data.dir")));
        SftpServerStandIn.start(Integer.parseInt(properties.getProperty("sftp.port")), properties.getProperty("sftp.username"),
                properties.getProperty("sftp.password"), Paths.get(properties.getProperty("stub.sftp.root.dir")));
        System.out.println("Stand-in hosts started: " + properties.getProperty("stub.job.server.port") + " (job server), "
                + properties.getProperty("es.manage.service") + " (ES manage), " + properties.getProperty("sftp.port") + " (SFTP)");
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : StringUtils.split(body, '&')) {
            form.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), StandardCharsets.UTF_8),
                    URLDecoder.decode(StringUtils.substringAfter(pair, "="), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
