/*
 * Stand-in for the company's web API (AppWebApi.svc/webapi/ST/<Name>.do), which can't be had here:
 * a small JSON-over-HTTP server on 127.0.0.1 that keeps each store's stock and sold codes in memory
 * and answers the app's requests from them. Products and member sources come from the data files
 * beside it (stubs/resources/webapi). Sign-in is not part of the program: any SessionId is taken.
 * Start: webapi.WebApiServer PORT (0: any free port), as the README says.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WebApiServer {

    private final Map<String, String> products = readPairs("products.txt");
    private final Map<String, String> sources = readPairs("member_sources.txt");
    private final Map<String, Set<String>> stock = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> sold = new HashMap<String, Set<String>>();
    private int lastId;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("web API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        final WebApiServer api = new WebApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AppWebApi.svc/webapi/ST/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
                int status = 200;
                String answer;
                try {
                    JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                    JSONObject answered = api.answer(name, new JSONObject(body.getString("parameters")));
                    if (answered == null) {
                        status = 404;
                        answer = new JSONObject().put("Msg", "no such method: " + name).toString();
                    } else {
                        answer = answered.toString();
                    }
                } catch (JSONException e) {
                    status = 400;
                    answer = JSONObject.quote(e.getMessage());
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    synchronized JSONObject answer(String name, JSONObject p) throws JSONException {
        String store = p.optString("StoreId");
        if ("GetMemberSource".equals(name)) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String> source : sources.entrySet()) {
                data.put(new JSONObject().put("SourceId", source.getKey()).put("SourceName", source.getValue()));
            }
            return new JSONObject().put("State", 1).put("Msg", "").put("Data", data);
        } else if ("StockAdd".equals(name)) {
            List<String> codes = codes(p.optJSONArray("Data"));
            return single(codes, move(codes, null, codes(stock, store)), "入库成功", "以下码已在库存中", "RK");
        } else if ("ReturnGoods".equals(name)) {
            List<String> codes = codes(p.optJSONArray("Data"));
            return single(codes, move(codes, codes(stock, store), null), "退货成功", "以下码不在库存中", "TH");
        } else if ("CheckStockOrder".equals(name)) {
            return checkStock(codes(p.optJSONArray("Data")), codes(stock, store));
        } else if ("StockOut2".equals(name)) {
            return sell(p.getJSONArray("List"), codes(stock, store), codes(sold, store));
        } else if ("StockOut3".equals(name)) {
            JSONObject member = p.getJSONArray("List").getJSONObject(0);
            List<String> codes = codes(member.optJSONArray("Data"));
            return single(codes, move(codes, codes(stock, store), codes(sold, store)),
                    "开新客成功，" + member.optString("ConsumerName") + "的购买已记录", "以下码不在库存中", "XS");
        } else if ("StockAddForSaleReturn".equals(name)) {
            List<String> codes = new ArrayList<String>();
            JSONArray orders = p.getJSONArray("List");
            for (int i = 0; i < orders.length(); i++) {
                codes.addAll(codes(orders.getJSONObject(i).optJSONArray("Data")));
            }
            return single(codes, move(codes, codes(sold, store), codes(stock, store)), "退货入库成功", "以下码未售出", "TR");
        }
        return null;
    }

    /** The one-result answer: State 1 when every code went through, else the refused codes in Msg. */
    private JSONObject single(List<String> codes, List<String> refused, String done, String why, String idPrefix)
            throws JSONException {
        boolean ok = refused.isEmpty() && !codes.isEmpty();
        String msg = ok ? done + "，共" + codes.size() + "个码" : codes.isEmpty() ? "没有码" : why + "：" + join(refused);
        JSONObject data = new JSONObject()
                .put("ProductCount", ok ? codes.size() : 0)
                .put("StockDate", ok ? now() : "")
                .put("StockId", ok ? newId(idPrefix) : "")
                .put("Msg", msg)
                .put("HasErrorCode", !refused.isEmpty())
                .put("ErrorCodeMsg", join(refused));
        return new JSONObject().put("State", ok ? 1 : 2).put("Msg", msg).put("Data", new JSONArray().put(data));
    }

    /** Compares the codes counted with the store's stock, product by product; stock stays as it is. */
    private JSONObject checkStock(List<String> counted, Set<String> inStock) throws JSONException {
        List<String> unknown = new ArrayList<String>();
        for (String code : counted) {
            if (product(code) == null) {
                unknown.add(code);
            }
        }
        if (!unknown.isEmpty() || counted.isEmpty()) {
            String msg = counted.isEmpty() ? "没有码" : "以下码不属于任何商品：" + join(unknown);
            return new JSONObject().put("State", 2).put("Msg", msg)
                    .put("Data", new JSONArray().put(new JSONObject().put("Msg", msg)));
        }
        JSONArray data = new JSONArray();
        for (String name : new LinkedHashSet<String>(products.values())) {
            int stockQty = count(inStock, name);
            int checkedQty = count(counted, name);
            if (stockQty > 0 || checkedQty > 0) {
                int diff = checkedQty - stockQty;
                data.put(new JSONObject().put("GoodsName", name).put("StockQty", stockQty)
                        .put("CheckedQty", checkedQty).put("DiffCount", diff)
                        .put("Msg", diff == 0 ? "相符" : diff > 0 ? "盘盈" : "盘亏"));
            }
        }
        return new JSONObject().put("State", 1).put("Msg", "盘点完成").put("CheckOrderId", newId("PD")).put("Data", data);
    }

    /** Sells each order's codes that are in stock; one result per order, State 1 all sold, 3 some refused, 2 none. */
    private JSONObject sell(JSONArray orders, Set<String> inStock, Set<String> soldCodes) throws JSONException {
        JSONArray data = new JSONArray();
        boolean any = false;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            List<String> refused = new ArrayList<String>();
            int count = 0;
            for (String code : codes(order.optJSONArray("Data"))) {
                if (move(Collections.singletonList(code), inStock, soldCodes).isEmpty()) {
                    count++;
                } else {
                    refused.add(code);
                }
            }
            int state = refused.isEmpty() && count > 0 ? 1 : count > 0 ? 3 : 2;
            any |= count > 0;
            data.put(new JSONObject()
                    .put("State", state)
                    .put("Msg", state == 1 ? "销售成功，共" + count + "个码" : state == 3 ? "部分销售成功，" + count + "个码" : "销售失败")
                    .put("HasErrorCode", !refused.isEmpty())
                    .put("ErrorCodeMsg", refused.isEmpty() ? "" : "以下码不在库存中：" + join(refused))
                    .put("StockDate", count > 0 ? now() : "")
                    .put("StockId", count > 0 ? newId("XS") : "")
                    .put("ClientTimestamp", order.optString("ClientTimestamp")));
        }
        return new JSONObject().put("State", any ? 1 : 2).put("Msg", any ? "上传完成" : "没有可销售的码").put("Data", data);
    }

    /** Moves the codes out of one set and into the other, all or none; the codes that can't go are returned. */
    private static List<String> move(List<String> codes, Set<String> from, Set<String> to) {
        List<String> refused = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        for (String code : codes) {
            if (!seen.add(code) || (from != null && !from.contains(code)) || (to != null && to.contains(code))) {
                refused.add(code);
            }
        }
        if (refused.isEmpty()) {
            if (from != null) {
                from.removeAll(codes);
            }
            if (to != null) {
                to.addAll(codes);
            }
        }
        return refused;
    }

    private static Set<String> codes(Map<String, Set<String>> byStore, String store) {
        Set<String> codes = byStore.get(store);
        if (codes == null) {
            codes = new HashSet<String>();
            byStore.put(store, codes);
        }
        return codes;
    }

    private static List<String> codes(JSONArray data) throws JSONException {
        List<String> codes = new ArrayList<String>();
        for (int i = 0; data != null && i < data.length(); i++) {
            codes.add(data.getJSONObject(i).getString("GoodsCode"));
        }
        return codes;
    }

    private String product(String code) {
        for (Map.Entry<String, String> product : products.entrySet()) {
            if (code.startsWith(product.getKey())) {
                return product.getValue();
            }
        }
        return null;
    }

    private int count(Iterable<String> codes, String name) {
        int n = 0;
        for (String code : codes) {
            if (name.equals(product(code))) {
                n++;
            }
        }
        return n;
    }

    private String newId(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + String.format("%04d", ++lastId);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String join(List<String> codes) {
        StringBuilder text = new StringBuilder();
        for (String code : codes) {
            text.append(text.length() > 0 ? ", " : "").append(code);
        }
        return text.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** A data file's lines "key,value", in order; lines starting with # are comments. */
    private static Map<String, String> readPairs(String file) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    WebApiServer.class.getResourceAsStream(file), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                int comma = line.indexOf(',');
                if (!line.startsWith("#") && comma > 0) {
                    pairs.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
                }
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + file, e);
        }
        return pairs;
    }
}
