package com.landavex.loja;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta os avisos da loja e cuida de agendar/disparar notificações e alarmes no próprio aparelho.
 * A checagem é reagendada a cada ~5 s por um alarme do Android.
 */
public final class BuscaAvisos {
    /**
     * Keys in this file: "desde", "alarmes", "marcados", "vistas".
     */
    static final String PREFS = "duh_avisos";
    private static final String CANAL = "duh_loja_avisos";
    private static final int COD_POLLING = 41;
    private static final String URL_AVISOS = "https://loja.example/api/app/avisos";

    private BuscaAvisos() {}

    /** Canal de notificação de alta prioridade. */
    static void garantirCanal(Context ctx) {
        // Channels exist only from API 26. Re-creating an existing channel does not change its
        // importance or sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CANAL, "Avisos da Loja Exemplo", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Notificações da loja, mesmo com o aplicativo fechado");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(ch);
    }

    /** Se o app pode postar notificações (a permissão só existe a partir da API 33). */
    static boolean podeNotificar(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Pede a próxima permissão que ainda falta, uma de cada vez.
     *
     *  @param tentativa quantas etapas já foram oferecidas; cada etapa só é aberta se ela for menor
     *                   que o limite daquela etapa.
     *  @return true se abriu algum pedido; false quando não há mais nada a pedir. */
    static boolean pedirProximaPermissao(Activity a, int tentativa) {
        // 1) [API 33+] Notificações.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !podeNotificar(a)) {
            // If notification permission is missing and was already offered, this returns false,
            // and the later steps are not offered while it stays missing.
            if (tentativa < 1) { a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77); return true; }
            return false;
        }
        // 2) [API 31+] Alarme exato.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            // Step n opens only while tentativa < n. For example, with tentativa = 3, exact alarm
            // (limit 2) is skipped even if still missing, and the chain moves on to the later
            // steps.
            if (am != null && !am.canScheduleExactAlarms() && tentativa < 2) {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                i.setData(Uri.parse("package:" + a.getPackageName()));
                // A settings screen that fails to open still counts as an offered step.
                try { a.startActivity(i); } catch (Exception ignored) {}
                return true;
            }
        }
        // 3) [API 34+] Tela cheia (abrir a tela do despertador com o aparelho bloqueado).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent() && tentativa < 3) {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                i.setData(Uri.parse("package:" + a.getPackageName()));
                try { a.startActivity(i); } catch (Exception ignored) {}
                return true;
            }
        }
        // 4) Otimização de bateria.
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(a.getPackageName()) && tentativa < 4) {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            try { a.startActivity(i); } catch (Exception ignored) {}
            return true;
        }
        // 5) Janela sobre outros apps.
        if (!Settings.canDrawOverlays(a) && tentativa < 5) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + a.getPackageName()));
            try { a.startActivity(i); } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    /** Agenda (ou reagenda) a próxima checagem em ~5 s; o mesmo PendingIntent substitui o alarme anterior. */
    static void agendar(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A fixed request code with the same intent means only one polling alarm exists; each call
        // replaces it.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, COD_POLLING,
                new Intent(ctx, AvisoReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long gatilho = System.currentTimeMillis() + 5_000L; // ~5 s entre uma checagem e outra
        try {
            // On API 31+ without exact-alarm access this throws, and the poll falls back to an
            // inexact alarm.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, gatilho, pi);
        } catch (Exception e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, gatilho, pi);
        }
    }

    /** Faz uma checagem imediata numa thread de background. */
    static void buscarAgora(Context ctx) {
        new Thread(() -> {
            // The application context is used so the thread never keeps an Activity alive.
            // Failures are dropped, and the next checagem tries again.
            try { buscar(ctx.getApplicationContext()); } catch (Exception ignored) { /* a próxima checagem tenta de novo */ }
        }, "loja-avisos").start();
    }

    /** Faz a consulta e agenda, dispara ou mostra cada aviso recebido. */
    static void buscar(Context ctx) throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long desde = prefs.getLong("desde", 0);
        // On the first run, "desde" starts at the current time, so earlier history is not
        // delivered.
        if (desde <= 0) { // primeira execução: começa de agora (não inunda com o histórico)
            desde = System.currentTimeMillis();
            prefs.edit().putLong("desde", desde).apply();
        }
        // Volta 2 minutos para não perder um aviso criado pouco antes da hora gravada;
        // "proximos=1" pede também os avisos agendados para o futuro.
        URL url = new URL(URL_AVISOS + "?desde=" + (desde - 120_000L) + "&proximos=1");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(12_000);
        conn.setRequestProperty("Accept", "application/json");
        // On a non-200 status nothing in prefs is touched, so what is already scheduled survives a
        // failed poll. A network exception propagates to the caller.
        if (conn.getResponseCode() != 200) { conn.disconnect(); return; }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            for (String ln; (ln = br.readLine()) != null; ) sb.append(ln);
        } finally { conn.disconnect(); }

        // A missing "avisos" key counts as an empty list, so every id in "marcados" is cancelled
        // below, just as if the store had withdrawn it.
        JSONArray avisos = new JSONObject(sb.toString()).optJSONArray("avisos");
        if (avisos == null) avisos = new JSONArray();

        // The set returned by getStringSet must not be modified in place, which is why it is
        // copied before use.
        Set<String> alarmesFeitos = new HashSet<>(prefs.getStringSet("alarmes", new HashSet<>()));
        Set<String> marcados = new HashSet<>(prefs.getStringSet("marcados", new HashSet<>()));
        Set<String> novosMarcados = new HashSet<>();
        long agora = System.currentTimeMillis();

        for (int i = 0; i < avisos.length(); i++) {
            JSONObject av = avisos.optJSONObject(i);
            if (av == null) continue;
            String id = av.optString("id", "");
            if (id.isEmpty()) continue;
            String tipo = av.optString("tipo", "");
            String titulo = av.optString("titulo", "Loja Exemplo");
            String mensagem = av.optString("mensagem", "");
            long alvo = instante(av.optString("agendadoPara", av.optString("criadoEm", "")));
            // An unparseable or missing date falls back to now, so the aviso is handled as
            // immediate.
            if (alvo <= 0) alvo = agora;
            // Anything less than 1.5 s ahead counts as now. For example, alvo = agora + 1000 is
            // shown at once instead of being scheduled to fire almost immediately.
            boolean futuro = alvo > agora + 1500;

            if ("alarme".equals(tipo)) {
                // Skipping here keeps a confirmed alarm out of novosMarcados, so it also leaves
                // "marcados" after this run.
                if (alarmesFeitos.contains(id)) continue; // alarme já confirmado
                if (futuro) agendarRelogio(ctx, alvo, id, titulo, mensagem);
                else if (!id.equals(AlarmeActivity.aberto)) dispararAlarme(ctx, id, titulo, mensagem);
                novosMarcados.add(id);
            } else if (futuro) {
                agendarNotificacao(ctx, alvo, id, titulo, mensagem);
                novosMarcados.add(id);
            } else {
                mostrarNotificacao(ctx, id, titulo, mensagem);
            }
        }
        // Cancela o que estava agendado e não veio mais na resposta.
        for (String id : marcados) {
            if (!novosMarcados.contains(id)) cancelar(ctx, id);
        }
        // "marcados" is replaced, not merged: ids not scheduled in this response are dropped, and
        // immediate notifications are never marked.
        prefs.edit().putStringSet("marcados", novosMarcados).apply();
    }

    /** Mostra uma notificação de mensagem, uma única vez por id ("vistas"). */
    static void mostrarNotificacao(Context ctx, String id, String titulo, String mensagem) {
        // Without permission it returns before marking "vistas", so a later call can still show
        // it.
        if (id == null || id.isEmpty() || !podeNotificar(ctx)) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> vistas = new HashSet<>(prefs.getStringSet("vistas", new HashSet<>()));
        if (vistas.contains(id)) return; // já apareceu → não repete
        try {
            garantirCanal(ctx);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, codigo(id), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_aviso)
                    .setContentTitle((titulo == null || titulo.isEmpty()) ? "Loja Exemplo" : titulo)
                    .setContentText(mensagem)
                    .setStyle(new Notification.BigTextStyle().bigText(mensagem))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pi);
            // Before API 26 there are no channels, so priority and defaults are set on each
            // notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL); }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.notify(codigo(id), b.build());
            // The id is marked only after notify succeeded, so a failure is retried on the next
            // call.
            vistas.add(id);
            prefs.edit().putStringSet("vistas", vistas).apply();
        } catch (Exception ignored) { /* sem notificação neste aparelho */ }
    }

    /** Aplica um lote recebido sem rede:
     *  1) "apagar" -> cancela um aviso e limpa seu rastro;
     *  2) "avisos" -> agenda, dispara ou mostra cada aviso do lote;
     *  3) "tocar"  -> trata todos os avisos do lote como imediatos. */
    static void receberLote(Context ctx, JSONObject lote) {
        if (lote == null) return;
        String apagar = lote.optString("apagar", "");
        // Deletion runs before the avisos, so a lote that deletes and resends the same id ends
        // with it scheduled again.
        if (!apagar.isEmpty()) cancelarAviso(ctx, apagar);
        JSONArray avisos = lote.optJSONArray("avisos");
        if (avisos == null || avisos.length() == 0) return;
        boolean tocar = lote.optBoolean("tocar", false);

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> alarmes = new HashSet<>(prefs.getStringSet("alarmes", new HashSet<>()));
        Set<String> marcados = new HashSet<>(prefs.getStringSet("marcados", new HashSet<>()));
        long agora = System.currentTimeMillis();
        boolean mudou = false;
        for (int i = 0; i < avisos.length(); i++) {
            JSONObject av = avisos.optJSONObject(i);
            if (av == null) continue;
            String id = av.optString("id", "");
            if (id.isEmpty()) continue;
            String tipo = av.optString("tipo", "");
            String titulo = av.optString("titulo", "Loja Exemplo");
            String mensagem = av.optString("mensagem", "");
            long alvo = instante(av.optString("agendadoPara", av.optString("criadoEm", "")));
            if (alvo <= 0) alvo = agora;
            // "tocar" forces every aviso of the lote down the immediate path, whatever its date.
            boolean futuro = !tocar && alvo > agora + 1500;
            if ("alarme".equals(tipo)) {
                if (alarmes.contains(id)) continue;
                if (futuro) agendarRelogio(ctx, alvo, id, titulo, mensagem);
                else if (!id.equals(AlarmeActivity.aberto)) dispararAlarme(ctx, id, titulo, mensagem);
                // Unlike buscar, a lote only adds to "marcados" and never cancels other ids;
                // removal happens only through "apagar".
                if (marcados.add(id)) mudou = true;
            } else if (futuro) {
                agendarNotificacao(ctx, alvo, id, titulo, mensagem);
                if (marcados.add(id)) mudou = true;
            } else {
                mostrarNotificacao(ctx, id, titulo, mensagem);
            }
        }
        if (mudou) prefs.edit().putStringSet("marcados", marcados).apply();
    }

    /** O alarme foi desligado: grava em "alarmes", tira de "marcados", cancela a notificação e os agendamentos. */
    static void confirmarAlarme(Context ctx, String id) {
        // The id is saved in "alarmes" before the schedules are cancelled, so the next poll skips
        // it even if the server still lists it.
        synchronized (tocando) { tocando.remove(id); }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> alarmes = new HashSet<>(prefs.getStringSet("alarmes", new HashSet<>()));
        alarmes.add(id);
        Set<String> marcados = new HashSet<>(prefs.getStringSet("marcados", new HashSet<>()));
        marcados.remove(id);
        prefs.edit().putStringSet("alarmes", alarmes).putStringSet("marcados", marcados).apply();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(codigo(id));
        cancelar(ctx, id);
    }

    /** Agenda a notificação do aviso para o instante indicado (entregue pelo AvisoReceiver). */
    private static void agendarNotificacao(Context ctx, long gatilho, String id, String titulo, String mensagem) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent it = new Intent(ctx, AvisoReceiver.class);
        it.putExtra("avisoId", id);
        it.putExtra("titulo", titulo);
        it.putExtra("mensagem", mensagem);
        it.putExtra("tipo", "notificacao");
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, codigo(id), it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, gatilho, pi);
        } catch (Exception e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, gatilho, pi);
        }
    }

    /** Ids de alarmes disparados há pouco, para não disparar o mesmo alarme duas vezes seguidas. */
    private static final Set<String> tocando = new HashSet<>();

    /** Dispara o alarme agora: acende a tela, toca o alarme (AlarmeService), agenda o relógio como reforço e abre a tela do alarme. */
    static void dispararAlarme(Context ctx, String id, String titulo, String mensagem) {
        if (id == null || id.isEmpty() || id.equals(AlarmeActivity.aberto)) return;
        // add returns false while the id is still present, so a second call within the 4 s window
        // is ignored. The lock is needed because buscar runs on its own thread.
        synchronized (tocando) { if (!tocando.add(id)) return; }
        ligarTela(ctx);
        Intent som = new Intent(ctx, AlarmeService.class)
                .putExtra("id", id).putExtra("titulo", titulo).putExtra("mensagem", mensagem);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(som); else ctx.startService(som);
        } catch (Exception ignored) {}
        // As a backup, this uses the same activity PendingIntent as abrirTelaAlarme (same intent,
        // same codigo(id)), so there is still only one pending relógio for this id.
        agendarRelogio(ctx, System.currentTimeMillis() + 800, id, titulo, mensagem);
        new Handler(Looper.getMainLooper()).post(() -> abrirTelaAlarme(ctx, id, titulo, mensagem));
        // libera o id depois de 4 s
        new Handler(Looper.getMainLooper()).postDelayed(() -> soltarToque(id), 4000);
    }

    /** Acende a tela com um wake-lock breve. */
    private static void ligarTela(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // A screen level, since a partial lock ignores ACQUIRE_CAUSES_WAKEUP.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        try {
            PowerManager.WakeLock wl = pm.newWakeLock(flags, "loja:alarme-tela");
            // The timeout releases the lock without an explicit release call.
            wl.acquire(20_000); // solta sozinho depois de 20 s
        } catch (Exception ignored) {}
    }

    /** Abre a tela do alarme diretamente e também via PendingIntent (permitindo início em segundo plano na API 34+). */
    private static void abrirTelaAlarme(Context ctx, String id, String titulo, String mensagem) {
        Intent it = intentoAlarme(ctx, id, titulo, mensagem);
        // The direct start and the PendingIntent below use the same intent, so the screen is
        // requested twice through two paths.
        try { ctx.startActivity(it); } catch (Exception ignored) {}
        try {
            PendingIntent pi = PendingIntent.getActivity(ctx, codigo(id), it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                // On API 34+ the sender must opt in explicitly to allow the activity to start from
                // the background.
                pi.send(ctx, 0, null, null, null, null, opts.toBundle());
            } else {
                pi.send();
            }
        } catch (Exception ignored) {}
    }

    /** Libera o id para poder disparar de novo. */
    static void soltarToque(String id) {
        synchronized (tocando) { tocando.remove(id); }
    }

    /** Canal do despertador, sem som e sem vibração. */
    static void garantirCanalAlarme(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel c = new NotificationChannel(
                "duh_loja_alarme", "Despertador", NotificationManager.IMPORTANCE_HIGH);
        c.setSound(null, null);
        c.enableVibration(false);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);
    }

    /** Agenda a tela do alarme como relógio (setAlarmClock), com alarme exato como alternativa. */
    private static void agendarRelogio(Context ctx, long gatilho, String id, String titulo, String mensagem) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent it = intentoAlarme(ctx, id, titulo, mensagem);
        PendingIntent pi = PendingIntent.getActivity(ctx, codigo(id), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // If setAlarmClock throws, an exact alarm is tried; if that throws too, nothing is
            // scheduled for this id.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(gatilho, pi), pi);
        } catch (Exception e) {
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, gatilho, pi); }
            catch (Exception ignored) {}
        }
    }

    /** Monta o intent da AlarmeActivity para um aviso. */
    static Intent intentoAlarme(Context ctx, String id, String titulo, String mensagem) {
        Intent it = new Intent(ctx, AlarmeActivity.class);
        it.putExtra("id", id);
        it.putExtra("titulo", titulo);
        it.putExtra("mensagem", mensagem);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return it;
    }

    /** Elimina um aviso: cancela os agendamentos, tira de "marcados" e cancela a notificação. */
    static void cancelarAviso(Context ctx, String id) {
        cancelar(ctx, id);
        // Unlike confirmarAlarme, this does not add the id to "alarmes", so a later poll that
        // still lists it will schedule it again.
        synchronized (tocando) { tocando.remove(id); }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> marcados = new HashSet<>(prefs.getStringSet("marcados", new HashSet<>()));
        if (marcados.remove(id)) prefs.edit().putStringSet("marcados", marcados).apply();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(codigo(id));
    }

    /** Cancela os agendamentos (notificação e despertador) de um id. */
    private static void cancelar(Context ctx, String id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent itAviso = new Intent(ctx, AvisoReceiver.class);
        // PendingIntent matching ignores extras, so an intent with the same component and the same
        // codigo(id) matches the one scheduled with extras and cancels it.
        PendingIntent pNot = PendingIntent.getBroadcast(ctx, codigo(id), itAviso,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent itAlarme = new Intent(ctx, AlarmeActivity.class);
        PendingIntent pAlarme = PendingIntent.getActivity(ctx, codigo(id), itAlarme,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pNot);
        am.cancel(pAlarme);
        pNot.cancel();
        pAlarme.cancel();
    }

    /** Código estável e positivo derivado do id. */
    static int codigo(String id) {
        // Clearing the sign bit keeps the code non-negative, for example -5 becomes 2147483643.
        // Zero is moved to 1. The same id always yields the same code, which is shared by the
        // broadcast, the activity PendingIntent and the notification id.
        int c = id.hashCode() & 0x7fffffff;
        return c == 0 ? 1 : c;
    }

    /** Converte uma data ISO 8601 em UTC (com ou sem milissegundos) em epoch ms; 0 se inválida. */
    static long instante(String iso) {
        try {
            if (iso == null || iso.trim().isEmpty()) return 0;
            String s = iso.trim();
            // SimpleDateFormat's Z pattern expects an offset such as +0000, not the letter Z.
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
            // The presence of a dot chooses the pattern with milliseconds.
            String fmt = s.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
            SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(s);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
