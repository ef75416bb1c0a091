/*
 * Stand-in for the store's notices API at https://loja.example, which can't be had here. It runs in
 * this JVM on a free 127.0.0.1 port, and routes the JVM's requests for https://loja.example to itself
 * (a URLStreamHandlerFactory, installed once per JVM), so the app keeps its own URLs. Its notices come
 * from its own calls (publicar, retirar) or from a JSON file. For the tests and the start command only.
 *
 *   GET /api/app/avisos?desde=MS&proximos=1  {"avisos":[...]}: published at or after desde and, with
 *                                            proximos=1, those whose agendadoPara still lies ahead.
 *   GET /api/app/avisos/espera?desde=CURSOR  waits up to 2 s for a change after CURSOR, then
 *                                            {"ate", "avisos", "apagar", "tocar"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves notices on a free loopback port under /api/app/avisos, and sends this JVM's https
 * requests for its host there. publicar and retirar each take the next cursor value and wake any
 * waiting request. listar filters by creation time and schedule. esperar blocks up to 2 s for a
 * cursor past desde, then returns the changes up to the first withdrawal after it. A query whose
 * desde is not a number, or an unknown path, gets a 404.
 */
public final class ServidorAvisos {
    private static final String HOST = "loja.example";

    /** A published notice; seq is its place among the server's changes. */
    private static final class Aviso {
        final long seq;
        final String id;
        final long criadoEm;
        final long agendadoPara;
        final boolean tocar;
        final JSONObject json;
        boolean retirado;

        Aviso(long seq, String id, String tipo, String titulo, String mensagem, long criadoEm,
              long agendadoPara, boolean tocar) throws JSONException {
            this.seq = seq;
            this.id = id;
            this.criadoEm = criadoEm;
            this.agendadoPara = agendadoPara;
            this.tocar = tocar;
            json = new JSONObject().put("id", id).put("tipo", tipo).put("titulo", titulo)
                    .put("mensagem", mensagem).put("criadoEm", iso(criadoEm));
            if (agendadoPara > 0) json.put("agendadoPara", iso(agendadoPara));
        }
    }

    private final HttpServer http;
    private final List<Aviso> avisos = new ArrayList<>();
    /** Withdrawals, by their place among the changes. */
    private final TreeMap<Long, String> retiradas = new TreeMap<>();
    private long cursor;

    private ServidorAvisos() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/app/avisos", this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        rotear(http.getAddress().getPort());
    }

    public static ServidorAvisos iniciar() throws IOException {
        return new ServidorAvisos();
    }

    /** Starts with the notices of a JSON array file: id, tipo, titulo, mensagem, and optionally
     *  emSegundos (its schedule, in seconds from now) and tocar. */
    public static ServidorAvisos iniciar(File arquivo) throws IOException, JSONException {
        ServidorAvisos servidor = new ServidorAvisos();
        JSONArray lista = new JSONArray(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8));
        long agora = System.currentTimeMillis();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject av = lista.getJSONObject(i);
            long emSegundos = av.optLong("emSegundos", 0);
            servidor.publicar(av.getString("id"), av.optString("tipo", "notificacao"), av.optString("titulo"),
                    av.optString("mensagem"), emSegundos > 0 ? agora + emSegundos * 1000 : 0, av.optBoolean("tocar"));
        }
        return servidor;
    }

    /** Publishes a notice, due at agendadoPara (epoch ms), or now when 0; tocar asks for it to ring now. */
    public synchronized void publicar(String id, String tipo, String titulo, String mensagem,
                                      long agendadoPara, boolean tocar) throws JSONException {
        avisos.add(new Aviso(++cursor, id, tipo, titulo, mensagem, System.currentTimeMillis(), agendadoPara, tocar));
        notifyAll();
    }

    /** Withdraws a notice: it is no longer listed, and the live answer tells the app to drop it. */
    public synchronized void retirar(String id) {
        for (Aviso a : avisos) if (a.id.equals(id)) a.retirado = true;
        retiradas.put(++cursor, id);
        notifyAll();
    }

    public synchronized long cursor() {
        return cursor;
    }

    public void parar() {
        http.stop(0);
        synchronized (this) { notifyAll(); }
    }

    private void atender(HttpExchange troca) throws IOException {
        byte[] corpo;
        try {
            Map<String, String> params = new TreeMap<>();
            String consulta = troca.getRequestURI().getRawQuery();
            if (consulta != null) for (String par : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            long desde = Long.parseLong(params.getOrDefault("desde", "0"));
            String caminho = troca.getRequestURI().getPath();
            if (caminho.equals("/api/app/avisos")) corpo = listar(desde, "1".equals(params.get("proximos")));
            else if (caminho.equals("/api/app/avisos/espera")) corpo = esperar(desde);
            else corpo = null;
        } catch (Exception e) {
            corpo = null;
        }
        if (corpo == null) {
            troca.sendResponseHeaders(404, -1);
        } else {
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream saida = troca.getResponseBody()) { saida.write(corpo); }
        }
        troca.close();
    }

    private synchronized byte[] listar(long desde, boolean proximos) throws JSONException {
        long agora = System.currentTimeMillis();
        JSONArray lista = new JSONArray();
        for (Aviso a : avisos) {
            if (!a.retirado && (a.criadoEm >= desde || (proximos && a.agendadoPara > agora))) lista.put(a.json);
        }
        return new JSONObject().put("avisos", lista).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A batch holds the changes after desde up to the first withdrawal, which is its "apagar". */
    private synchronized byte[] esperar(long desde) throws JSONException, InterruptedException {
        long fim = System.currentTimeMillis() + 2000;
        for (long falta; cursor <= desde && (falta = fim - System.currentTimeMillis()) > 0; ) wait(falta);
        Map.Entry<Long, String> retirada = retiradas.higherEntry(desde);
        long ate = retirada == null ? cursor : retirada.getKey();
        JSONArray lista = new JSONArray();
        boolean tocar = false;
        for (Aviso a : avisos) {
            if (a.seq > desde && a.seq <= ate && !a.retirado) {
                lista.put(a.json);
                tocar |= a.tocar;
            }
        }
        return new JSONObject().put("ate", ate).put("avisos", lista)
                .put("apagar", retirada == null ? "" : retirada.getValue()).put("tocar", tocar)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    static String iso(long ms) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formato.format(new Date(ms));
    }

    /** Points https://loja.example at this server; other https URLs keep the JDK's own handler. */
    private static synchronized void rotear(int porta) throws IOException {
        System.setProperty("loja.porta", String.valueOf(porta));
        // A system property, not a static field: each Robolectric sandbox loads this class anew,
        // while the factory can be set only once per JVM.
        if (System.getProperty("loja.rota") != null) return;
        System.setProperty("loja.rota", "1");
        URL direto = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // direto was built before the factory was set, so it holds the JDK's own https
                // handler. Resolving an absolute https URL against it reuses that handler, so
                // other hosts never reach this factory again.
                if (!HOST.equals(url.getHost())) return new URL(direto, url.toString()).openConnection();
                return new URL("http", "127.0.0.1", Integer.getInteger("loja.porta"), url.getFile()).openConnection();
            }
        });
    }
}
