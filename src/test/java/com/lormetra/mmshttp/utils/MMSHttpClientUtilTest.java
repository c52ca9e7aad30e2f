/*
 * Runs MMSHttpClientUtil's four requests against an in-process MmsGateway on a free loopback port,
 * and checks its failure handling against a refused port and servers that always answer one
 * status. Tests that point the library's static server URL elsewhere rely on restoreSettings to
 * stop the gateway and reset the URL from mmsHttpConf, so no test sees another's address. Answers
 * are checked as substrings of the raw response text, without parsing the XML.
 */
package com.lormetra.mmshttp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormetra.mmshttp.RespInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import mmsgateway.MmsGateway;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's requests against the gateway stand-in on a free port of 127.0.0.1, and the send
 * path's rules against servers that fail.
 */
class MMSHttpClientUtilTest {

    /**
     * serverUrl restores the library after each test, and reSend gives the expected number of
     * retries.
     */
    private static final ResourceBundle CONF = ResourceBundle.getBundle("mmsHttpConf");
    /**
     * Two phones make the per-phone counts, phoneCount 2 and two reports, differ from a single
     * send.
     */
    private static final String PHONES = "13800000001,13800000002";

    private MmsGateway gateway;

    @AfterEach
    void restoreSettings() {
        // JUnit makes a fresh instance per test, so gateway stays null in tests that never call
        // startGateway.
        if (gateway != null) {
            gateway.stop();
        }
        // setServerUrl is static, so without this reset a later test would post to this test's
        // stopped port.
        MMSHttpClientUtil.setServerUrl(CONF.getString("serverUrl"));
    }

    private void startGateway(String iAccount) throws IOException {
        // Port 0 lets the OS pick a free port, which getPort reads back.
        gateway = new MmsGateway(0, iAccount, "secret");
        MMSHttpClientUtil.setServerUrl("http://127.0.0.1:" + gateway.getPort() + "/mms");
    }

    /** A 200 answer whose head carries the gateway's result code; returns its text. */
    private static String assertResult(int iResult, RespInfo iRespInfo) {
        // The response text is the assertion message, so a failure shows the whole answer.
        assertTrue(MMSHttpClientUtil.whetherSuccess(iRespInfo), iRespInfo.getResponseVal());
        assertTrue(iRespInfo.getResponseVal().contains("<result>" + iResult + "</result>"), iRespInfo.getResponseVal());
        return iRespInfo.getResponseVal();
    }

    @Test
    void bindChecksThePassword() throws IOException {
        startGateway("demo");
        assertResult(0, MMSHttpClientUtil.bind("demo", "secret"));
        // Result 1 still arrives in a 200 answer that assertResult requires whetherSuccess to
        // accept, so whetherSuccess judges the transport, not the gateway's result code.
        assertResult(1, MMSHttpClientUtil.bind("demo", "wrong"));
    }

    @Test
    void bindSendsTheAccountUnchanged() throws IOException {
        // A result of 0 shows that &, <, >, " and ' reached the gateway's equals check unchanged
        // after it parsed the request XML.
        startGateway("a&b<c>d\"e'f");
        assertResult(0, MMSHttpClientUtil.bind("a&b<c>d\"e'f", "secret"));
    }

    @Test
    void sentMmsIsReportedOncePerPhone(@TempDir Path iDir) throws IOException {
        startGateway("demo");
        byte[] _bytes = new byte[300];
        // The (byte) cast wraps past 127, so the 300 bytes run 0..127, -128..-1, then 0..43,
        // covering every byte value.
        for (int i = 0; i < _bytes.length; i++) {
            _bytes[i] = (byte) i;
        }
        Path _file = Files.write(iDir.resolve("mms.bin"), _bytes);
        String _answer = assertResult(0, MMSHttpClientUtil.sendMms("demo", "secret", "m1", PHONES, "t", _file.toString(), ""));
        // size is the length the gateway decoded from the Base64 content, so 300 means the whole
        // file arrived intact.
        assertTrue(_answer.contains("<msgid>m1</msgid><phoneCount>2</phoneCount><size>300</size>"), _answer);

        String _reports = assertResult(0, MMSHttpClientUtil.getReport("demo", "secret"));
        // Pieces minus one counts the marker: two reports give three pieces, hence 2; the -1 limit
        // keeps trailing empty pieces.
        assertEquals(2, _reports.split("<report><msgid>m1</msgid>", -1).length - 1, _reports);
        assertTrue(_reports.contains("<phone>13800000001</phone>") && _reports.contains("<phone>13800000002</phone>"), _reports);
        // The gateway clears its queue once it answers it, so a second fetch holds no report.
        assertFalse(assertResult(0, MMSHttpClientUtil.getReport("demo", "secret")).contains("<report>"));
    }

    @Test
    void sendMmsOfAMissingFileSubmitsNothing(@TempDir Path iDir) throws IOException {
        startGateway("demo");
        assertEquals(999, MMSHttpClientUtil.sendMms("demo", "secret", "m2", PHONES, "t", iDir.resolve("none").toString(), "").getHttpStatus());
        // An empty report queue shows no request reached the gateway after the file read failed.
        assertFalse(assertResult(0, MMSHttpClientUtil.getReport("demo", "secret")).contains("<report>"));
    }

    @Test
    void getMmsAnswersAnUplinkOnce() throws IOException {
        startGateway("demo");
        // The Chinese text checks that non-ASCII content survives both directions as UTF-8.
        gateway.addUplink("13900000009", "你好");
        String _answer = assertResult(0, MMSHttpClientUtil.getMms("demo", "secret"));
        assertTrue(_answer.contains("<deliverMsg><phone>13900000009</phone><content>你好</content></deliverMsg>"), _answer);
        assertFalse(assertResult(0, MMSHttpClientUtil.getMms("demo", "secret")).contains("<deliverMsg>"));
    }

    @Test
    void noConnectionGives999() throws IOException {
        int _port;
        // The socket is closed before the request, leaving a port with no listener, so the
        // connection is refused.
        try (ServerSocket _socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            _port = _socket.getLocalPort();
        }
        MMSHttpClientUtil.setServerUrl("http://127.0.0.1:" + _port + "/mms");
        RespInfo _respInfo = MMSHttpClientUtil.bind("demo", "secret");
        assertEquals(999, _respInfo.getHttpStatus());
        assertEquals("连接异常", _respInfo.getResponseVal());
        assertFalse(MMSHttpClientUtil.whetherSuccess(_respInfo));
    }

    @Test
    void only503IsSentAgain() throws IOException {
        // A 503 is expected to be tried reSend more times, so a reSend of 2 gives 3 requests,
        // while a 500 is made only once.
        assertEquals(Integer.parseInt(CONF.getString("reSend")) + 1, requestsAnsweredWith(503));
        assertEquals(1, requestsAnsweredWith(500));
    }

    /** Counts the requests that one bind makes to a server that always answers iStatus. */
    private static int requestsAnsweredWith(int iStatus) throws IOException {
        // The handler runs on the server's thread, so the count is atomic.
        AtomicInteger _count = new AtomicInteger();
        HttpServer _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", iExchange -> {
            _count.incrementAndGet();
            // Length -1 sends the status with no body.
            iExchange.sendResponseHeaders(iStatus, -1);
            iExchange.close();
        });
        _server.start();
        try {
            MMSHttpClientUtil.setServerUrl("http://127.0.0.1:" + _server.getAddress().getPort() + "/");
            // After the retries the last 503 still reaches the caller as the status.
            assertEquals(iStatus, MMSHttpClientUtil.bind("demo", "secret").getHttpStatus());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            _server.stop(0);
        }
        return _count.get();
    }
}
