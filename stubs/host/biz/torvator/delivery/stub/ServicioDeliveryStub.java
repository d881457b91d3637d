/*
 * Stand-in for the delivery SOAP service (.asmx, SOAP 1.2, .NET style) that the app calls through
 * WebService, which is not on this machine. It answers the eight operations that WebService calls
 * from the data file servicio-delivery.json beside it and from what it has received: a delivery or
 * an exception marks its order, so the next sync returns it with sts_Entrega or sts_Excepcion "S";
 * photos and arrivals are kept. Wrong credentials answer codigo -1; a request it can't serve
 * answers a SOAP fault. A GET answers 200, for the app's reachability probe.
 */
package biz.torvator.delivery.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps one instance per process, which stays across detener() and iniciar(), so the received maps
 * outlive a stopped server until reiniciar() clears them. A POST to the configured path is parsed
 * as a namespace-aware DOM; the text of each direct child of the operation element is collected by
 * local name, with the first of a name kept. responder() then dispatches on the operation's local
 * name and wraps the result in a Response/Result pair under tempuri. Any exception on the way
 * becomes a soap:Receiver fault with status 500, the case HttpTransportSE reads as a SoapFault.
 * responder() is synchronized, so concurrent requests update the shared lists one at a time.
 */
public class ServicioDeliveryStub {

    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String TEMPURI = "http://tempuri.org/";
    /** Element names of the items of each list in the answers. */
    private static final Map<String, String> ITEMS = Map.of("datosAdicionalesEntrega", "DatoAdicional", "datosAdicionalesExcepcion", "DatoAdicional",
            "valores", "ListaClaveValor", "companias", "Compania");

    private static ServicioDeliveryStub instancia;

    private final JsonObject datos;
    private final URI url;
    private HttpServer server;

    /** Order key (compania|nro_pedido) to "entrega" or "excepcion", as last received. */
    public final Map<String, String> estados = new LinkedHashMap<>();
    /** Every registrarEntrega2, registrarExcepcion2 and registrarArribo received: its fields by name. */
    public final List<Map<String, String>> entregas = new ArrayList<>();
    public final List<Map<String, String>> excepciones = new ArrayList<>();
    public final List<Map<String, String>> arribos = new ArrayList<>();
    /** Photos received (decoded JPEG bytes), by order key. */
    public final Map<String, List<byte[]>> fotos = new LinkedHashMap<>();

    /** The one stand-in of this process, listening at the address of delivery.ws.url. */
    public static synchronized ServicioDeliveryStub iniciar() throws IOException {
        if (instancia == null) {
            instancia = new ServicioDeliveryStub(URI.create(System.getProperty("delivery.ws.url")));
        }
        if (instancia.server == null) {
            instancia.server = HttpServer.create(new InetSocketAddress(instancia.url.getHost(), instancia.url.getPort()), 0);
            instancia.server.createContext("/", instancia::atender);
            instancia.server.start();
        }
        return instancia;
    }

    private ServicioDeliveryStub(URI url) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("stubs/host/servicio-delivery.json"))) {
            datos = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        this.url = url;
    }

    /** Stops listening, as a service that is down; iniciar() brings it back with what it had received. */
    public synchronized void detener() {
        server.stop(0);
        server = null;
    }

    /** Forgets everything received. */
    public synchronized void reiniciar() {
        estados.clear();
        entregas.clear();
        excepciones.clear();
        arribos.clear();
        fotos.clear();
    }

    private void atender(HttpExchange exchange) throws IOException {
        String respuesta;
        int status = 200;
        String tipo = "application/soap+xml; charset=utf-8";
        if ("GET".equals(exchange.getRequestMethod())) {
            respuesta = "OK";
            tipo = "text/plain";
        } else if (!url.getPath().equals(exchange.getRequestURI().getPath())) {
            respuesta = "Not found";
            tipo = "text/plain";
            status = 404;
        } else {
            try {
                respuesta = responder(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                status = 500;
                respuesta = sobre("<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code>"
                        + "<soap:Reason><soap:Text xml:lang=\"es\">" + escapar(String.valueOf(e.getMessage()))
                        + "</soap:Text></soap:Reason></soap:Fault>");
            }
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String responder(byte[] peticion) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(peticion));
        Element body = hijo(doc.getDocumentElement(), "Body");
        if (body == null || !ENV12.equals(doc.getDocumentElement().getNamespaceURI())) {
            throw new IllegalArgumentException("No es un sobre SOAP 1.2");
        }
        Element op = primerHijo(body);
        Map<String, String> p = new LinkedHashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) p.putIfAbsent(n.getLocalName(), n.getTextContent());
        }
        StringBuilder r = new StringBuilder();
        switch (op.getLocalName()) {
            case "validarUsuario2": {
                JsonObject u = usuario(p.get("nombreUsuario"));
                if (u == null || !u.get("clave").getAsString().equals(p.get("contrasena"))) {
                    r.append("<codigo>-1</codigo><nombre></nombre>");
                } else {
                    for (String campo : new String[] {"codigo", "nombre", "login", "reniec_intentos_maximos", "precision_gps", "tiempo_expiracion_gps"}) {
                        xml(r, campo, u.get(campo));
                    }
                    xml(r, "configuracion", u.get("configuracion"));
                }
                break;
            }
            case "sincronizarEntregasXYv2":
                for (JsonElement e : pedidos(p.get("codUsuario"))) {
                    JsonObject pedido = e.getAsJsonObject().deepCopy();
                    String estado = estados.get(clave(pedido.get("cod_Cia").getAsString(), pedido.get("nro_pedido").getAsString()));
                    if (estado != null) {
                        pedido.addProperty("sts_Entrega", estado.equals("entrega") ? "S" : "N");
                        pedido.addProperty("sts_Excepcion", estado.equals("excepcion") ? "S" : "N");
                    }
                    for (String sts : new String[] {"sts_Entrega", "sts_Excepcion"}) {
                        if (!pedido.has(sts)) pedido.addProperty(sts, "N");
                    }
                    xml(r, "Entrega", pedido);
                }
                break;
            case "sincronizarMotivoNoEntrega":
                lista(r, "MotivoNoEntrega", datos.getAsJsonArray("motivos"), p.get("codUsuario"));
                break;
            case "sincronizarResultadoChequeo":
                lista(r, "ResultadoChequeo", datos.getAsJsonArray("resultadosChequeo"), p.get("codUsuario"));
                break;
            case "registrarEntrega2":
            case "registrarExcepcion2": {
                boolean entrega = op.getLocalName().equals("registrarEntrega2");
                usuarioExistente(p.get("codUsuario"));
                p.put("datosAdicionales", pares(hijo(op, "datosAdicionales")));
                (entrega ? entregas : excepciones).add(p);
                estados.put(clave(p.get("vCia"), p.get("nro_pedido")), entrega ? "entrega" : "excepcion");
                resultado(r, entrega ? entregas.size() : excepciones.size());
                break;
            }
            case "registrarFoto": {
                usuarioExistente(p.get("codUsuario"));
                byte[] jpeg = Base64.getMimeDecoder().decode(p.getOrDefault("imageBase64", ""));
                if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
                    throw new IllegalArgumentException("imageBase64 no es una imagen JPEG");
                }
                fotos.computeIfAbsent(clave(p.get("vCia"), p.get("nro_pedido")), k -> new ArrayList<>()).add(jpeg);
                resultado(r, fotos.get(clave(p.get("vCia"), p.get("nro_pedido"))).size());
                break;
            }
            case "registrarArribo":
                usuarioExistente(p.get("codUsuario"));
                arribos.add(p);
                resultado(r, arribos.size());
                break;
            default:
                throw new IllegalArgumentException("El servidor no reconoce la operación " + op.getLocalName());
        }
        String nombre = op.getLocalName();
        return sobre("<" + nombre + "Response xmlns=\"" + TEMPURI + "\"><" + nombre + "Result>" + r
                + "</" + nombre + "Result></" + nombre + "Response>");
    }

    /** What a registration answers: the number of such records received, and a message. */
    private static void resultado(StringBuilder r, int numero) {
        r.append("<codigo>").append(numero).append("</codigo><mensaje>Registrado</mensaje>");
    }

    /** The pairs [codigo, valor] of datosAdicionales, as "codigo=valor;..." */
    private static String pares(Element lista) {
        StringBuilder sb = new StringBuilder();
        for (Node n = lista == null ? null : lista.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element clave = primerHijo((Element) n);
                Node valor = clave.getNextSibling();
                while (!(valor instanceof Element)) valor = valor.getNextSibling();
                sb.append(clave.getTextContent()).append('=').append(valor.getTextContent()).append(';');
            }
        }
        return sb.toString();
    }

    private void lista(StringBuilder r, String item, JsonArray elementos, String codUsuario) {
        usuarioExistente(codUsuario);
        for (JsonElement e : elementos) {
            xml(r, item, e);
        }
    }

    private JsonObject usuario(String login) {
        for (JsonElement e : datos.getAsJsonArray("usuarios")) {
            if (e.getAsJsonObject().get("usuario").getAsString().equals(login)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject usuarioExistente(String codigo) {
        for (JsonElement e : datos.getAsJsonArray("usuarios")) {
            if (e.getAsJsonObject().get("codigo").getAsString().equals(codigo)) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("Usuario desconocido: " + codigo);
    }

    private JsonArray pedidos(String codigo) {
        return usuarioExistente(codigo).getAsJsonArray("pedidos");
    }

    public static String clave(String compania, String nroPedido) {
        return compania + "|" + nroPedido;
    }

    private static void xml(StringBuilder r, String nombre, JsonElement valor) {
        r.append('<').append(nombre).append('>');
        if (valor.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : valor.getAsJsonObject().entrySet()) {
                xml(r, e.getKey(), e.getValue());
            }
        } else if (valor.isJsonArray()) {
            for (JsonElement e : valor.getAsJsonArray()) {
                xml(r, ITEMS.getOrDefault(nombre, "item"), e);
            }
        } else {
            r.append(escapar(valor.getAsString()));
        }
        r.append("</").append(nombre).append('>');
    }

    private static String sobre(String contenido) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV12 + "\"><soap:Body>"
                + contenido + "</soap:Body></soap:Envelope>";
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element hijo(Element padre, String nombre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombre.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static Element primerHijo(Element padre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("Falta el elemento dentro de " + padre.getLocalName());
    }
}
