/*
 * 消息平台的替身（stand-in）：真实的消息平台在本机无法获得。
 * 接收 MsgApi 发来的消息并记录：POST /msg 记下请求体，GET /msg 以 JSON 数组返回已收到的消息。
 * 启动：java stubs/MsgPlatformStub.java [端口，默认 18090]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgPlatformStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/msg", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                System.out.println("received: " + body);
            }
            byte[] reply = ("POST".equals(exchange.getRequestMethod()) ? "{\"ok\":true}" : "[" + String.join(",", received) + "]").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("message platform stub on 127.0.0.1:" + port);
    }
}
