// Stand-in for the job server (the real job scheduler is not rebuilt): takes the updateSchedule
// form POST, keeps the cron of each bean and method, and answers "success" for a valid cron.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.support.CronExpression;

public final class JobServerStandIn {

    private static final Map<String, String> CRONS = new ConcurrentHashMap<>();

    private JobServerStandIn() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("/updateSchedule")) {
                StandInHosts.answer(exchange, 404, "unknown method " + exchange.getRequestURI().getPath());
                return;
            }
            Map<String, String> form = StandInHosts.readForm(exchange);
            String bean = form.get("targetBean");
            String method = form.get("targetMethod");
            String cron = form.get("cronExpression");
            if (StringUtils.isAnyEmpty(bean, method)) {
                StandInHosts.answer(exchange, 200, "targetBean and targetMethod are required");
            } else if (!CronExpression.isValidExpression(cron)) {
                StandInHosts.answer(exchange, 200, "invalid cron expression: " + cron);
            } else {
                CRONS.put(bean + "." + method, cron);
                StandInHosts.answer(exchange, 200, "success");
            }
        });
        server.start();
        return server;
    }
}
