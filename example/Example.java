// Posts a JSON object to a server in the ways a caller of the library would.
// Usage: java -cp "target/classes:target/dependency/*" example/Example.java <base URL> [JSON object]
import com.alibaba.fastjson.TypeReference;
import com.calvatro.swift.comm.util.http.HttpUtil;
import com.calvatro.swift.comm.util.json.ModelUtil;

import java.io.IOException;
import java.util.Map;

public class Example {
    public static void main(String[] args) throws Exception {
        // The first argument is the server's base URL; each path such as "/echo" is appended to it
        // directly.
        String base = args[0];
        String json = args.length > 1 ? args[1] : "{\"name\":\"swift\",\"count\":3}";
        Map<String, Object> body = ModelUtil.json2Map(json);
        // Reading the reply through a String type reference hands back the raw response body,
        // without parsing it.
        TypeReference<String> text = new TypeReference<String>() {
        };

        // send only reports, as a boolean, whether the server answered with success.
        System.out.println("send: " + HttpUtil.send(base + "/echo", body));
        Map<String, Object> reply = HttpUtil.sendAndReturn(base + "/echo", body,
                new TypeReference<Map<String, Object>>() {
                });
        System.out.println("sendAndReturn: " + reply);
        System.out.println("sendJSONAndReturn: " + HttpUtil.sendJSONAndReturn(base + "/echo", json, 10000, 10000,
                null, text));
        // A 500 reply makes sendJSONAndReturn throw an IOException whose message is the error
        // body, here the echoed JSON.
        try {
            HttpUtil.sendJSONAndReturn(base + "/fail", json, 10000, 10000, null, text);
        } catch (IOException e) {
            System.out.println("/fail: " + e.getMessage());
        }
        // The parsed reply map is written back to JSON text to show the round trip.
        System.out.println("object2JSON: " + ModelUtil.object2JSON(reply));
    }
}
