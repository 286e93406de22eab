// Stand-in for the Elasticsearch manage service: loads the event documents of each index from
// <data dir>/<tableName>.json (an array of documents) on every request, filters them by the
// entity fields and the storeTime window, and computes the distinct, list, count and
// aggregationVersion answers from them, as {"x_RESULDATA": ...}.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class EsManageStandIn {

    private EsManageStandIn() {
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject response = new JSONObject();
                response.put("x_RESULDATA", query(dataDir, StandInHosts.readForm(exchange)));
                StandInHosts.answer(exchange, 200, response.toJSONString());
            } catch (Exception e) {
                StandInHosts.answer(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private static Object query(Path dataDir, Map<String, String> form) throws IOException {
        Path file = dataDir.resolve(form.get("tableName") + ".json");
        JSONArray documents = Files.exists(file) ? JSON.parseArray(Files.readString(file)) : new JSONArray();
        JSONObject entity = JSON.parseObject(form.getOrDefault("entity", "{}"));
        List<JSONObject> docs = documents.stream().map(JSONObject.class::cast)
                .filter(doc -> entity.entrySet().stream().allMatch(e -> Objects.equals(doc.getString(e.getKey()), String.valueOf(e.getValue()))))
                .filter(doc -> !form.containsKey("rangeBegin") || doc.getLongValue(form.get("rangeField")) >= Long.parseLong(form.get("rangeBegin")))
                .filter(doc -> !form.containsKey("rangeEnd") || doc.getLongValue(form.get("rangeField")) <= Long.parseLong(form.get("rangeEnd")))
                .collect(Collectors.toList());
        switch (form.get("methods")) {
            case "distinct":
                JSONObject distinct = new JSONObject();
                distinct.put("allCount", docs.size());
                distinct.put("distinctCount", distinctCount(docs, form.get("distinctField")));
                return distinct;
            case "list":
                Comparator<JSONObject> order = Comparator.comparingLong(doc -> doc.getLongValue(form.get("sortFieldName")));
                return docs.stream().sorted("desc".equals(form.get("sortType")) ? order.reversed() : order)
                        .limit(Long.parseLong(form.getOrDefault("searchSize", "10000"))).collect(Collectors.toList());
            case "count":
                return group(docs, form.get("groupField")).entrySet().stream()
                        .map(e -> new JSONObject().fluentPut("key", e.getKey()).fluentPut("count", e.getValue().size()))
                        .collect(Collectors.toList());
            case "aggregationVersion":
                SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
                Map<String, List<JSONObject>> hours = docs.stream().collect(Collectors.groupingBy(
                        doc -> hourFormat.format(new Date(doc.getLongValue("storeTime"))), TreeMap::new, Collectors.toList()));
                return hours.entrySet().stream().map(hour -> new JSONObject().fluentPut("hour", hour.getKey())
                        .fluentPut("allCount", hour.getValue().size())
                        .fluentPut("versionDeviceSize", distinctCount(hour.getValue(), "deviceId"))
                        .fluentPut("versionList", group(hour.getValue(), "appVersion").entrySet().stream()
                                .map(version -> new JSONObject().fluentPut("versionName", version.getKey())
                                        .fluentPut("versionCount", version.getValue().size())
                                        .fluentPut("deviceSize", distinctCount(version.getValue(), "deviceId")))
                                .collect(Collectors.toList())))
                        .collect(Collectors.toList());
            default:
                throw new IllegalArgumentException("unknown methods " + form.get("methods"));
        }
    }

    private static long distinctCount(List<JSONObject> docs, String field) {
        return docs.stream().map(doc -> doc.getString(field)).distinct().count();
    }

    private static Map<String, List<JSONObject>> group(List<JSONObject> docs, String field) {
        return docs.stream().collect(Collectors.groupingBy(doc -> doc.getString(field), TreeMap::new, Collectors.toList()));
    }
}
