/*
 * Runs an HTTP server on a loopback port for one account and answers each posted XML request with
 * root/head (cmdId, result, desc) and root/body. A request is served only when its account matches
 * and its password equals the MD5 hex of the configured password. cmdId 001 just checks that; 002
 * decodes the Base64 content and queues one report per phone; 003 and 004 answer the queued
 * uplinks and reports and then clear them. A body that is not XML gets 400 with plain text. The
 * queues are changed only inside synchronized methods.
 */
package mmsgateway;

import com.chinatricom.util.Encrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the operator's MMS gateway, which cannot be had here. It listens on 127.0.0.1
 * for one account, takes the XML requests that MMSHttpClientUtil posts and answers each in the
 * request's own shape: root/head (cmdId, result, desc) and root/body. Submitted MMS queue one
 * status report per phone; uplink MMS come from handsets as lines "phone text" on standard input.
 * Usage: MmsGateway account password [port]; the port defaults to the one of serverUrl in
 * mmsHttpConf.properties.
 */
public class MmsGateway implements HttpHandler {

    /** The answer's desc for each result code, the code being the index. */
    private static final String[] DESCS = {"success", "account check failed",
            "content missing, null or not Base64", "no phone", "unknown cmdId"};

    private final String account;
    private final String passwordMd5;
    private final HttpServer server;
    /** Uplink MMS not yet fetched: phone, text */
    private final List<String[]> uplinks = new ArrayList<>();
    /** Status reports not yet fetched: msgid, phone, status */
    private final List<String[]> reports = new ArrayList<>();

    public MmsGateway(int iPort, String iAccount, String iPassword) throws IOException {
        account = iAccount;
        passwordMd5 = Encrypt.MD5Encode(iPassword);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues an uplink MMS from a handset for the next MMS_DELIVER request. */
    public synchronized void addUplink(String iPhone, String iText) {
        uplinks.add(new String[] {iPhone, iText});
    }

    @Override
    public void handle(HttpExchange iExchange) throws IOException {
        int _status = 200;
        byte[] _out;
        try (InputStream _in = iExchange.getRequestBody()) {
            Element _request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_in)
                    .getDocumentElement();
            StringWriter _xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(answer(_request)), new StreamResult(_xml));
            _out = _xml.toString().getBytes(StandardCharsets.UTF_8);
        } catch (SAXException e) {
            _status = 400;
            _out = ("not XML: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e);
        }
        iExchange.getResponseHeaders().set("Content-Type",
                (_status == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8");
        iExchange.sendResponseHeaders(_status, _out.length);
        iExchange.getResponseBody().write(_out);
        iExchange.close();
    }

    private synchronized Document answer(Element iRequest) throws ParserConfigurationException {
        Document _doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element _root = (Element) _doc.appendChild(_doc.createElement("root"));
        Element _head = add(_root, "head", null);
        Element _body = add(_root, "body", null);
        String _cmdId = text(iRequest, "cmdId");
        int _result = work(_cmdId, iRequest, _body);
        add(_head, "cmdId", _cmdId);
        add(_head, "result", String.valueOf(_result));
        add(_head, "desc", DESCS[_result]);
        return _doc;
    }

    /** Does the work of one request, filling the answer's body, and returns the result code. */
    private int work(String iCmdId, Element iRequest, Element iBody) {
        if (!account.equals(text(iRequest, "account")) || !passwordMd5.equals(text(iRequest, "password"))) {
            return 1;
        }
        switch (String.valueOf(iCmdId)) {
        case "001":
            return 0;
        case "002":
            return submit(iRequest, iBody);
        case "003":
            drain(uplinks, iBody, "deliverMsg", "phone", "content");
            return 0;
        case "004":
            drain(reports, iBody, "report", "msgid", "phone", "status");
            return 0;
        default:
            return 4;
        }
    }

    private int submit(Element iRequest, Element iBody) {
        String _content = text(iRequest, "content");
        if (_content == null || "null".equals(_content)) {
            return 2;
        }
        byte[] _mms;
        try {
            _mms = Base64.getDecoder().decode(_content.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return 2;
        }
        String _phones = text(iRequest, "phone");
        if (_phones == null || _phones.isBlank()) {
            return 3;
        }
        String _msgid = text(iRequest, "msgid");
        String[] _phoneList = _phones.split(",");
        for (String _phone : _phoneList) {
            _phone = _phone.trim();
            reports.add(new String[] {_msgid, _phone, _phone.matches("\\d+") ? "DELIVRD" : "UNDELIV"});
        }
        add(iBody, "msgid", _msgid);
        add(iBody, "phoneCount", String.valueOf(_phoneList.length));
        add(iBody, "size", String.valueOf(_mms.length));
        return 0;
    }

    /** Answers the queued rows as elements iTag holding one child per field, then clears them. */
    private static void drain(List<String[]> iQueue, Element iBody, String iTag, String... iFields) {
        for (String[] _row : iQueue) {
            Element _element = add(iBody, iTag, null);
            for (int i = 0; i < iFields.length; i++) {
                add(_element, iFields[i], _row[i]);
            }
        }
        iQueue.clear();
    }

    private static Element add(Node iParent, String iName, String iText) {
        Element _element = iParent.getOwnerDocument().createElement(iName);
        if (iText != null) {
            _element.setTextContent(iText);
        }
        return (Element) iParent.appendChild(_element);
    }

    private static String text(Element iParent, String iTag) {
        NodeList _nodes = iParent.getElementsByTagName(iTag);
        return _nodes.getLength() == 0 ? null : _nodes.item(0).getTextContent();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: MmsGateway account password [port]");
            System.exit(2);
        }
        int _port = args.length > 2 ? Integer.parseInt(args[2])
                : URI.create(ResourceBundle.getBundle("mmsHttpConf").getString("serverUrl")).getPort();
        MmsGateway _gateway = new MmsGateway(_port, args[0], args[1]);
        System.out.println("MMS gateway stand-in listening on http://127.0.0.1:" + _gateway.getPort()
                + "/ for account " + args[0] + "; type an uplink MMS as a line: phone text");
        BufferedReader _in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String _line; (_line = _in.readLine()) != null;) {
            String[] _parts = _line.trim().split(" ", 2);
            if (!_parts[0].isEmpty()) {
                _gateway.addUplink(_parts[0], _parts.length > 1 ? _parts[1] : "");
                System.out.println("uplink queued from " + _parts[0]);
            }
        }
    }
}
