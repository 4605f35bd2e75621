/*
 * Sends a message to the messaging platform by POSTing JSON to the URL in the msg.api.url setting.
 */
package io.v.nutz.base.utils;

import java.util.List;
import java.util.Map;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.util.NutMap;

/**
 * 消息平台接口，地址取自配置 msg.api.url
 */
@IocBean
public class MsgApi {

    public enum sendTool {
        wechat_enterprise
    }

    @Inject
    private PropertiesProxy conf;

    public void sendMsg(String content, List<Map> toUsers, List<Map> tools) {
        // The body has the keys content, toUsers and tools, written in compact form.
        String body = Json.toJson(NutMap.NEW().addv("content", content).addv("toUsers", toUsers).addv("tools", tools), JsonFormat.compact());
        // The call waits up to 5000 ms. Any non-OK status becomes a RuntimeException that carries
        // the HTTP status, so callers see a failed send as an exception.
        Response response = Http.post3(conf.get("msg.api.url"), body, Header.create().asJsonContentType(null), 5000);
        if (!response.isOK()) {
            throw new RuntimeException("消息发送失败：" + response.getStatus());
        }
    }
}
