/*
 * Started service that keeps a background thread long-polling the server for notices. The thread
 * calls BuscaAvisos.buscar once on its first pass, then calls esperar repeatedly. esperar sends
 * the cursor stored under ouvindoDesde, saves the returned ate as the next cursor, and passes any
 * batch with changes to BuscaAvisos.receberLote. onDestroy stops the loop by clearing seguir and
 * disconnecting the open request, so a blocked read returns at once.
 */
package com.landavex.loja;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvisosAoVivo extends Service {
    private static final String CANAL = "duh_loja_escuta";
    private static final int AVISO = 91001;

    private Thread fio;
    /**
     * Volatile because onDestroy writes these on the main thread while the loop thread reads them.
     */
    private volatile boolean seguir = true;
    private volatile HttpURLConnection atual;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        esconderFaixa(this);
        // Repeated starts from ligar reuse a live thread instead of spawning a second poller.
        if (fio == null || !fio.isAlive()) {
            seguir = true;
            fio = new Thread(this::loop, "duh-ao-vivo");
            fio.start();
        }
        // STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // When the app is swiped from recents, the next scheduled check is set up again through
        // agendar.
        BuscaAvisos.agendar(this);
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        seguir = false;
        // Copied to a local first because the loop thread may clear atual at the same moment.
        HttpURLConnection conexao = atual;
        if (conexao != null) conexao.disconnect();
        super.onDestroy();
    }

    static void esconderFaixa(Context c) {
        NotificationManager manager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.cancel(AVISO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.deleteNotificationChannel(CANAL);
    }

    private void loop() {
        boolean primeira = true;
        while (seguir) {
            try {
                if (primeira) {
                    primeira = false;
                    BuscaAvisos.buscar(this);
                }
                esperar();
            } catch (Exception ignored) {
                // A failure caused by onDestroy's disconnect ends the loop; any other error waits
                // 1.5 s before polling again.
                if (!seguir) break;
                try { Thread.sleep(1500); } catch (InterruptedException fim) { }
            }
        }
    }

    private void esperar() throws Exception {
        SharedPreferences prefs = getSharedPreferences(BuscaAvisos.PREFS, MODE_PRIVATE);
        // 0 on the first run, when no cursor has been stored yet.
        long cursor = prefs.getLong("ouvindoDesde", 0);
        URL url = new URL("https://loja.example/api/app/avisos/espera?desde=" + cursor);
        HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
        atual = conexao;
        conexao.setConnectTimeout(10000);
        // If the server holds the request longer than 30 s, the read times out and the loop
        // retries after its 1.5 s pause.
        conexao.setReadTimeout(30000);
        conexao.setRequestProperty("Accept", "application/json");
        conexao.setRequestProperty("Cache-Control", "no-store");
        try {
            if (conexao.getResponseCode() != 200) return;
            StringBuilder corpo = new StringBuilder();
            try (BufferedReader leitor = new BufferedReader(new InputStreamReader(
                    conexao.getInputStream(), StandardCharsets.UTF_8))) {
                String linha;
                while ((linha = leitor.readLine()) != null) corpo.append(linha);
            }
            if (corpo.length() == 0) return;
            JSONObject resposta = new JSONObject(corpo.toString());
            long ate = resposta.optLong("ate", 0);
            // The cursor advances only when ate is positive and is saved before the batch is
            // processed.
            if (ate > 0) prefs.edit().putLong("ouvindoDesde", ate).apply();
            JSONArray avisos = resposta.optJSONArray("avisos");
            // There is something to process when tocar is true, apagar is a non-empty string or
            // avisos has entries. For example, {"ate":5,"avisos":[]} only moves the cursor to 5.
            boolean mudancas = resposta.optBoolean("tocar", false)
                    || !resposta.optString("apagar", "").isEmpty()
                    || (avisos != null && avisos.length() > 0);
            if (!mudancas) return;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm == null ? null :
                    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "duh:ao-vivo");
            // A 20 s cap keeps the device awake while the batch is handled.
            if (lock != null) lock.acquire(20000);
            try {
                BuscaAvisos.receberLote(this, resposta);
            } finally {
                if (lock != null && lock.isHeld()) lock.release();
            }
        } finally {
            conexao.disconnect();
            // Cleared only if no newer connection has replaced it in the meantime.
            if (atual == conexao) atual = null;
        }
    }

    static void ligar(Context contexto) {
        Intent intent = new Intent(contexto, AvisosAoVivo.class);
        try {
            // Exceptions such as the restriction on starting services from the background are
            // swallowed.
            contexto.startService(intent);
        } catch (Exception ignored) {
        }
    }
}
