package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.io.SocketChannelMessagingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HttpSocketChannelServerConnectionTest {

    @Test
    public void postForUnknownSessionIsAnswered401() throws Exception {
        HttpSessionServerResourceFactory factory = new HttpSessionServerResourceFactory("test-401", 1, 1, 0);
        SocketChannelMessagingService service = new SocketChannelMessagingService(factory, "18200-18299");
        Socket socket = new Socket("127.0.0.1", service.start("test-401"));
        try {
            socket.setSoTimeout(5000);
            OutputStream os = socket.getOutputStream();
            os.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: SESSIONID=unknown;CONNTYPE=1\r\n" +
                      "Content-Length: 0\r\n\r\n").getBytes("US-ASCII"));
            os.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            assertEquals("HTTP/1.1 401 Unauthorized", reader.readLine());
        } finally {
            socket.close();
            service.stop();
            factory.shutdown();
        }
    }
}
