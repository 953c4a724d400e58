/*
 * Stand-in for the app's servers, written for this project. One local HTTP server (JDK
 * com.sun.net.httpserver) answers the placeholder hosts as /<host>/<path>:
 * mobile.dialer.example (carrier lookup, DDD, SME prefixes), dialer-web.example/v3 (messages,
 * device registration, ads, e-mails, ratings), stats-api.example (daily counts, server time) and
 * pbx-gateway.example (IPBX activation, user info, calls, contacts, history, recordings).
 * Data comes from standin/*.txt on the classpath; every request is kept in memory (received()).
 */
package com.privodex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    // The app's own signing keys and logins (ConsultaNumerosWs, WebServiceTelein).
    private static final String SENHA_CONSULTA = "YOUR_API_SECRET";
    private static final String SALT = "YOUR_HASH_SALT";
    private static final String LOGIN_APP = "YOUR_APP_LOGIN";
    // A signature is accepted for a minute within this many minutes of the server clock.
    private static final int TOLERANCIA_MIN = 2;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, List<Map<String, String>>> recebidos = new HashMap<>();
    private final List<String[]> prefixos = linhas("prefixos.txt");
    private final List<String[]> cidades = linhas("cidades.txt");
    private final List<String[]> sme = linhas("sme.txt");
    private final List<String[]> mensagens = linhas("mensagens.txt");
    private final List<String[]> propagandas = linhas("propagandas.txt");
    private final List<String[]> ipbx = linhas("ipbx.txt");
    // IPBX history: the shipped rows plus one per call the app requested through originate.php.
    private final List<String[]> historico = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        for (String[] l : ipbx) {
            if (l[0].equals("historico")) historico.add(l);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::atender);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server did not start on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Params of each request to an endpoint, by its file name (e.g. "originate.php"), in order. */
    public List<Map<String, String>> received(String endpoint) {
        synchronized (recebidos) {
            return new ArrayList<>(recebidos.getOrDefault(endpoint, new ArrayList<>()));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>(parametros(ex.getRequestURI().getRawQuery()));
            p.putAll(parametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (recebidos) {
                recebidos.computeIfAbsent(caminho.substring(caminho.lastIndexOf('/') + 1), k -> new ArrayList<>()).add(p);
            }
            if (caminho.startsWith("/recordings/") && caminho.endsWith(".wav") && gravacao(caminho.substring(12, caminho.length() - 4)) != null) {
                responder(ex, 200, "audio/wav", wav());
                return;
            }
            String r = rota(caminho.substring(1), p);
            if (r == null) {
                responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                responder(ex, 200, r.startsWith("{") || r.startsWith("[") ? "application/json" : "text/plain",
                        r.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String rota(String rota, Map<String, String> p) {
        switch (rota) {
            // mobile.dialer.example: plain text, signed as ConsultaNumerosWs.montarParametros
            case "mobile.dialer.example/mobile/consulta.php":
                return consulta(p, p.getOrDefault("numero", ""));
            case "mobile.dialer.example/mobile/historico.php":
            case "mobile.dialer.example/mobile/historico99.php":
            case "mobile.dialer.example/mobile/agenda.php":
                return consulta(p, p.getOrDefault("numeros", ""));
            case "mobile.dialer.example/mobile/ddd.php":
                return ddd(p);
            case "mobile.dialer.example/mobile/prefixossme.php":
                if (!assinaConsulta(p)) return "93";
                List<Object> lista = new ArrayList<>();
                for (String[] l : sme) lista.add(l[0]);
                return json(lista);
            // dialer-web.example/v3: JSON {"cod","msg",...}
            case "dialer-web.example/v3/mensagem/mensagens.php":
            case "dialer-web.example/v3/mensagem/mensagensativas.php":
            case "dialer-web.example/v3/mensagem/confirmarmsg.php":
            case "dialer-web.example/v3/dispositivo/dispositivosadd.php":
            case "dialer-web.example/v3/propaganda/propagandas.php":
            case "dialer-web.example/v3/propaganda/enviaremail.php":
            case "dialer-web.example/v3/avaliacao/avaliacaoadd.php":
                return discadorWeb(rota.substring(rota.lastIndexOf('/') + 1), p);
            // stats-api.example
            case "stats-api.example/mobile/timestamp.php":
                return agora("yyyy-MM-dd HH:mm", 0);
            case "stats-api.example/mobile/notifydailycall.php":
                return contagemDiaria(p);
            // pbx-gateway.example
            case "pbx-gateway.example/ativar.php":
                return ativar(p);
            case "pbx-gateway.example/userinfo.php":
                return userInfo(p);
            case "pbx-gateway.example/originate.php":
                return originar(p);
            case "pbx-gateway.example/v1/callthru.php":
                if (vazio(p.get("numero"))) return "90";
                return usuario(p.get("id"), p.get("secret")) == null ? "91" : "200";
            case "pbx-gateway.example/v1/contato/contatos.php":
                return contatos(p);
            case "pbx-gateway.example/v1/historico/historicos.php":
                return historicos(p);
            case "pbx-gateway.example/v1/historico/gravacoes.php":
                return gravacoes(p);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- carrier lookup, DDD

    /** "code#number" per number sent, in order; 93 per number when the signature fails. */
    private String consulta(Map<String, String> p, String numeros) {
        boolean ok = assinaConsulta(p);
        StringBuilder sb = new StringBuilder();
        for (String n : numeros.split(",")) {
            sb.append(sb.length() == 0 ? "" : ",").append(ok ? operadora(n) : "93").append('#').append(n.trim());
        }
        return sb.toString();
    }

    /** 999 for a number that is not a Brazilian DDD + number, 99 for one no prefix covers. */
    private String operadora(String numero) {
        String n = numero.replaceAll("\\D", "");
        if (n.startsWith("0") && !n.startsWith("00")) {
            n = n.substring(n.length() >= 13 ? 3 : 1); // 0 + CSP + DDD, or 0 + DDD
        } else if (n.startsWith("55") && n.length() >= 12) {
            n = n.substring(2);
        }
        if (!n.matches("[1-9]{2}\\d{8}|[1-9]{2}9\\d{8}")) return "999";
        String codigo = "99";
        int melhor = 0;
        for (String[] l : prefixos) {
            if (n.startsWith(l[0]) && l[0].length() > melhor) {
                melhor = l[0].length();
                codigo = l[1];
            }
        }
        return codigo;
    }

    /** The DDD of municipio/uf; 99 for a city not in the table, 999 for a bad request. */
    private String ddd(Map<String, String> p) {
        if (!assinaConsulta(p) || vazio(p.get("municipio")) || vazio(p.get("uf"))) return "999";
        for (String[] l : cidades) {
            if (l[0].equalsIgnoreCase(p.get("uf").trim()) && simples(l[1]).equals(simples(p.get("municipio")))) {
                return l[2];
            }
        }
        return "99";
    }

    // ---------------------------------------------------------------- dialer-web.example/v3

    private String discadorWeb(String endpoint, Map<String, String> p) {
        String chave = hex(digest("SHA-512", SALT));
        if (!assinado(p, LOGIN_APP, m -> m + p.get("id") + chave)) {
            return resposta("93", "Falha de autenticação do dispositivo: verifique a data e hora");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        switch (endpoint) {
            case "mensagens.php": {
                String desde = p.getOrDefault("ultima_sinc", "");
                boolean soAtivas = "1".equals(p.get("valida")) || "1".equals(p.get("nao_excluidas"));
                List<Object> lista = new ArrayList<>();
                for (String[] l : mensagens) {
                    if (l[1].compareTo(desde) > 0 && (!soAtivas || l[2].equals("1"))) {
                        lista.add(mapa("id", Long.parseLong(l[0]), "titulo", l[3], "corpo", l[4], "data_alteracao", l[1]));
                    }
                }
                r.put("data_sinc", agora("yyyy-MM-dd HH:mm:ss", 0));
                r.put("mensagens", lista);
                break;
            }
            case "mensagensativas.php": {
                List<Object> ids = new ArrayList<>();
                for (String[] l : mensagens) if (l[2].equals("1")) ids.add(Long.parseLong(l[0]));
                r.put("mensagens", ids);
                break;
            }
            case "confirmarmsg.php":
                if (vazio(p.get("cod")) || "null".equals(p.get("cod"))) return resposta("90", "Confirmação sem código");
                break;
            case "dispositivosadd.php":
                if (vazio(p.get("dispositivo")) || vazio(p.get("token"))) return resposta("90", "Dispositivo ou token ausente");
                break;
            case "propagandas.php": {
                String desde = p.getOrDefault("ultima_sinc", "");
                List<Object> lista = new ArrayList<>();
                List<Object> ativas = new ArrayList<>();
                for (String[] l : propagandas) {
                    if (l[1].equals("1")) ativas.add(l[0]);
                    if (l[2].compareTo(desde) > 0 && (l[1].equals("1") || !"1".equals(p.get("ativo")))) {
                        lista.add(mapa("id", l[0], "titulo", l[4], "conteudo", l[6], "ad_link", l[5],
                                "contate_me", Integer.parseInt(l[3])));
                    }
                }
                r.put("data_sinc", agora("yyyy-MM-dd HH:mm:ss", 0));
                r.put("propagandas", lista);
                r.put("ativas", ativas);
                break;
            }
            case "enviaremail.php":
                if (vazio(p.get("email")) || vazio(p.get("propaganda"))) return resposta("90", "E-mail ou propaganda ausente");
                if (linha(propagandas, 0, p.get("propaganda")) == null) return resposta("91", "Propaganda desconhecida");
                break;
            case "avaliacaoadd.php":
                if (vazio(p.get("nota")) || vazio(p.get("ipbx")) || vazio(p.get("usuario"))) return resposta("90", "Avaliação incompleta");
                String[] u = linha(ipbx, 2, p.get("usuario"));
                if (u == null || !u[4].equals(p.get("ipbx"))) return resposta("91", "Usuário do IPBX desconhecido");
                break;
        }
        Map<String, Object> ok = mapa("cod", "200", "msg", "OK");
        ok.putAll(r);
        return json(ok);
    }

    // ---------------------------------------------------------------- stats-api.example

    /** estatisticas is the app's JSON object {"yyyy-MM-dd": count, ...}; "1" when it reads. */
    private String contagemDiaria(Map<String, String> p) {
        if (!assinado(p, LOGIN_APP, m -> m + p.get("id") + SALT)) return "93";
        String e = p.getOrDefault("estatisticas", "").trim();
        if (!e.startsWith("{") || !e.endsWith("}")) return "91";
        for (String dia : e.substring(1, e.length() - 1).split(",")) {
            if (!dia.trim().matches("\"\\d{4}-\\d{2}-\\d{2}\"\\s*:\\s*\\d+")) return "91";
        }
        return "1";
    }

    // ---------------------------------------------------------------- pbx-gateway.example

    private boolean assinaExchange(Map<String, String> p) {
        return assinado(p, LOGIN_APP, m -> SALT + m);
    }

    /** The "usuario" line whose id and secret match, or null. */
    private String[] usuario(String id, String secret) {
        String[] u = linha(ipbx, 2, id);
        return u != null && u[3].equals(secret) ? u : null;
    }

    private String ativar(Map<String, String> p) {
        if (!assinaExchange(p)) return "93";
        if (vazio(p.get("codigo"))) return "90";
        String[] u = linha(ipbx, 1, p.get("codigo").trim());
        return u == null ? "91" : json(mapa("id", u[2], "secret", u[3], "ipbx", u[4]));
    }

    private String userInfo(Map<String, String> p) {
        if (!assinaExchange(p)) return "93";
        if (vazio(p.get("usuario")) || vazio(p.get("codigo"))) return "90";
        String[] u = usuario(p.get("usuario"), p.get("codigo"));
        return u == null ? "91" : json(mapa("USUARIO_COD", u[4] + "-" + u[2], "USUARIO_TEL", u[5],
                "IPBX_ID", u[4], "TEXTO_BOTAO_LIGAR", u[6], "SUPORTA_AVALIACAO", u[7]));
    }

    /** Accepts the call and adds it to the user's history, with a recording. */
    private String originar(Map<String, String> p) {
        if (vazio(p.get("id")) || vazio(p.get("secret")) || vazio(p.get("numerob"))) return "90";
        String[] u = usuario(p.get("id"), p.get("secret"));
        if (u == null) return "91";
        String numero = p.get("numerob").replaceAll("\\D", "");
        if (numero.isEmpty()) return "100101";
        synchronized (historico) {
            historico.add(new String[]{"historico", u[2], agora("yyyy-MM-dd HH:mm:ss", 0), numero, "0", "2",
                    "orig-" + (historico.size() + 1), "SIP/" + u[2]});
        }
        return "100";
    }

    private String contatos(Map<String, String> p) {
        if (!assinaExchange(p)) return resposta("93", "Falha de autenticação do dispositivo");
        String[] u = usuario(p.get("usuario"), p.get("secret"));
        if (u == null) return resposta("91", "Usuário ou senha do IPBX inválidos");
        List<Object> lista = new ArrayList<>();
        for (String[] c : ipbx) {
            if (!c[0].equals("contato") || !c[1].equals(u[4])) continue;
            List<Object> tels = new ArrayList<>();
            for (String t : c[5].split("\\|")) {
                if (!t.isEmpty()) tels.add(mapa("numero", t.split(":")[0], "tipo", t.split(":")[1]));
            }
            List<Object> emails = new ArrayList<>();
            for (String e : c.length > 6 ? c[6].split("\\|") : new String[0]) {
                if (!e.isEmpty()) emails.add(mapa("email", e.split(":")[0], "tipo", e.split(":")[1]));
            }
            lista.add(mapa("id", Long.parseLong(c[2]), "nome", c[3], "detalhes", c[4], "telefones", tels, "emails", emails));
        }
        Map<String, Object> r = mapa("cod", "200", "msg", "OK");
        r.put("contatos", lista);
        return json(r);
    }

    /** The user's calls after ultima_sinc; data_sinc is the newest one sent (or ultima_sinc). */
    private String historicos(Map<String, String> p) {
        if (!assinaExchange(p)) return resposta("93", "Falha de autenticação do dispositivo");
        String[] u = usuario(p.get("usuario"), p.get("secret"));
        if (u == null) return resposta("91", "Usuário ou senha do IPBX inválidos");
        String sinc = p.getOrDefault("ultima_sinc", "");
        List<String[]> novos = new ArrayList<>();
        synchronized (historico) {
            for (String[] h : historico) {
                if (h[1].equals(u[2]) && h[2].compareTo(sinc) > 0) novos.add(h);
            }
        }
        novos.sort((a, b) -> a[2].compareTo(b[2])); // oldest first
        List<Object> lista = new ArrayList<>();
        for (String[] h : novos) {
            lista.add(mapa("data_ligacao", h[2], "numerob", h[3], "duracao", Integer.parseInt(h[4]),
                    "tipo_ligacao", Integer.parseInt(h[5]), "link_gravacao", h[6], "interface", h[7]));
            sinc = h[2];
        }
        Map<String, Object> r = mapa("cod", "200", "msg", "OK", "data_sinc", sinc);
        r.put("historicos", lista);
        return json(r);
    }

    /** referencias[i]/uuids[i]/interfaces[i] -> a URL on this server, or "erro" when unknown. */
    private String gravacoes(Map<String, String> p) {
        if (!assinaExchange(p)) return resposta("93", "Falha de autenticação do dispositivo");
        TreeMap<Integer, String> refs = new TreeMap<>();
        for (String k : p.keySet()) {
            Matcher m = Pattern.compile("referencias\\[(\\d+)]").matcher(k);
            if (m.matches()) refs.put(Integer.parseInt(m.group(1)), p.get(k));
        }
        if (refs.isEmpty()) return resposta("90", "Nenhuma gravação pedida");
        List<Object> lista = new ArrayList<>();
        for (Map.Entry<Integer, String> e : refs.entrySet()) {
            String uuid = p.getOrDefault("uuids[" + e.getKey() + "]", "");
            String[] h = gravacao(uuid);
            Object ref = e.getValue().matches("\\d+") ? (Object) Long.parseLong(e.getValue()) : e.getValue();
            lista.add(h != null && h[7].equals(p.get("interfaces[" + e.getKey() + "]"))
                    ? mapa("referencia", ref, "url", baseUrl() + "/recordings/" + uuid + ".wav")
                    : mapa("referencia", ref, "erro", "Gravação não encontrada"));
        }
        Map<String, Object> r = mapa("cod", "200", "msg", "OK");
        r.put("gravacoes", lista);
        return json(r);
    }

    /** The history row holding this recording reference, or null. */
    private String[] gravacao(String ref) {
        synchronized (historico) {
            for (String[] h : historico) if (!h[6].isEmpty() && h[6].equals(ref)) return h;
        }
        return null;
    }

    /** Half a second of silence, 8 kHz 8-bit mono PCM. */
    private static byte[] wav() {
        int n = 4000;
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        java.util.Arrays.fill(b, 44, b.length, (byte) 0x80);
        return b;
    }

    // ---------------------------------------------------------------- signatures, time

    private boolean assinaConsulta(Map<String, String> p) {
        return assinado(p, "appmobile", m -> m + p.get("id") + SENHA_CONSULTA);
    }

    /**
     * login must match, id must be the app's "AND..." device id and hash the SHA-1 hex of
     * texto(minute) for a "yyyy-MM-dd HH:mm" within TOLERANCIA_MIN of the server clock.
     */
    private static boolean assinado(Map<String, String> p, String login, Function<String, String> texto) {
        if (!login.equals(p.get("login")) || p.get("id") == null || !p.get("id").startsWith("AND") || p.get("hash") == null) {
            return false;
        }
        for (int d = -TOLERANCIA_MIN; d <= TOLERANCIA_MIN; d++) {
            if (p.get("hash").equalsIgnoreCase(hex(digest("SHA-1", texto.apply(agora("yyyy-MM-dd HH:mm", d)))))) {
                return true;
            }
        }
        return false;
    }

    private static String agora(String formato, int minutos) {
        return new SimpleDateFormat(formato, new Locale("pt", "BR")).format(new Date(System.currentTimeMillis() + minutos * 60000L));
    }

    private static byte[] digest(String algoritmo, String texto) {
        try {
            return MessageDigest.getInstance(algoritmo).digest(texto.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- plumbing

    private static Map<String, String> parametros(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String par : s.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void responder(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo + (tipo.startsWith("audio") ? "" : "; charset=UTF-8"));
        ex.sendResponseHeaders(status, corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }

    /** Non-comment lines of standin/<arquivo>, split on ";". */
    private static List<String[]> linhas(String arquivo) {
        List<String[]> r = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServer.class.getClassLoader().getResourceAsStream("standin/" + arquivo), StandardCharsets.UTF_8))) {
            for (String l; (l = in.readLine()) != null; ) {
                if (!l.isBlank() && !l.startsWith("#")) r.add(l.split(";", -1));
            }
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Missing stand-in data standin/" + arquivo, e);
        }
        return r;
    }

    /** First line whose column col equals valor (IPBX "usuario" lines only when searching ipbx). */
    private String[] linha(List<String[]> tabela, int col, String valor) {
        for (String[] l : tabela) {
            if ((tabela != ipbx || l[0].equals("usuario")) && l[col].equals(valor)) return l;
        }
        return null;
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String simples(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String resposta(String cod, String msg) {
        return json(mapa("cod", cod, "msg", msg));
    }

    private static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Strings, numbers, maps and collections as JSON. */
    private static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            return sb.append(']').toString();
        }
        if (v instanceof Number) return v.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
