/*
 * Stand-in (stubs/) for the public carrier look-up host that the app asks over HTTPS: answers
 * GET /cc/json/mobile_tel_segment.htm?tel=N on this machine's port 443 in the form the app parses,
 * GBK-encoded, with the carrier worked out from the number's first three digits; a prefix it does
 * not know gets an answer without "carrier". Its key is javax.net.ssl.keyStore, made by the build,
 * which also points the host's name here (jdk.net.hosts.file).
 */
package com.brivimex.telephonymanager.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class CarrierServer {

    private static final Map<String, String> CARRIERS = new HashMap<>();
    private static HttpsServer server;

    static {
        prefixes("中国移动", "134 135 136 137 138 139 147 150 151 152 157 158 159 178 182 183 184 187 188 198");
        prefixes("中国联通", "130 131 132 145 155 156 166 175 176 185 186");
        prefixes("中国电信", "133 149 153 173 177 180 181 189 199");
    }

    private static void prefixes(String carrier, String list) {
        for (String prefix : list.split(" ")) {
            CARRIERS.put(prefix, carrier);
        }
    }

    /** Starts the server once for the whole JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/cc/json/mobile_tel_segment.htm", exchange -> {
            String tel = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("tel=")) {
                    tel = pair.substring(4).replaceAll("[^0-9]", "");
                }
            }
            String carrier = tel.length() < 3 ? null : CARRIERS.get(tel.substring(0, 3));
            String body = "__GetZoneResult_ = {\"tel\":\"" + tel + "\""
                    + (carrier == null ? "" : ",\"carrier\":\"" + carrier + "\"") + "}";
            byte[] bytes = body.getBytes("GBK");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }
}
