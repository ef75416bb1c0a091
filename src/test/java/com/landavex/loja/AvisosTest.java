/*
 * Tests how the app fetches, shows, schedules and withdraws store notices and alarms, using a
 * notices server that `iniciar` starts and `parar` stops around every test. Each test publishes
 * notices with an id, kind, title, text, trigger time and a final flag. It then drives the app one
 * of several ways: a direct `BuscaAvisos.buscar` call, a broadcast to `AvisoReceiver`, the
 * `AvisosAoVivo` service, or a boot broadcast. The helpers find a notice's notification by the
 * code `BuscaAvisos.codigo` gives, and its alarm by the saved intent's extras. `esperarAte` pumps
 * the main looper while the app's background work runs.
 */
package com.landavex.loja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServidorAvisos;

/** Store notices and alarms against the notices server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    /**
     * Robolectric's application for the running test; system services and shadows are looked up
     * through it.
     */
    private Application app;
    /**
     * A new server comes from `iniciar` before each test, so every test starts with only the
     * notices it publishes itself.
     */
    private ServidorAvisos servidor;

    @Before
    public void iniciar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Notification permission and exact alarms are granted up front, so these tests exercise
        // the paths where posting and exact scheduling are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        servidor = ServidorAvisos.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Wall-clock milliseconds, the same scale as the trigger times handed to `publicar` and
     * compared with `triggerAtTime`.
     */
    static long agora() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null when nothing is posted under that code, which the tests use to assert that a
     * notice was not shown.
     */
    static Notification notificacao(String id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BuscaAvisos.codigo(id));
    }

    static ShadowAlarmManager alarmes() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm for a notice id, or, with null, the polling alarm. */
    static ShadowAlarmManager.ScheduledAlarm alarme(String id) {
        // Notice alarms carry the id in "avisoId" or else "id". With a null id, a match needs
        // neither extra and also needs `AvisoReceiver` as the target, so an extra-less alarm aimed
        // elsewhere is not taken. The first match wins, and the method returns null when none
        // matches.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmes().getScheduledAlarms()) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            String deste = it.hasExtra("avisoId") ? it.getStringExtra("avisoId") : it.getStringExtra("id");
            if (id == null ? deste == null && it.getComponent().getClassName().equals(AvisoReceiver.class.getName()) : id.equals(deste)) {
                return a;
            }
        }
        return null;
    }

    /** Runs the main looper while the app's own threads work, for up to 10 s. */
    static void esperarAte(BooleanSupplier condicao) throws InterruptedException {
        // The deadline is 10 000 ms after entry. Each pass runs the main looper, tests the
        // condition and sleeps 20 ms. `fail` throws, so the caller's later assertions never run
        // after a timeout.
        for (long fim = agora() + 10_000; agora() < fim; Thread.sleep(20)) {
            // Runs work that was posted to the main thread, including what the app's other threads
            // hand back to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
        }
        fail("timed out");
    }

    @Test
    public void buscarMostraUmaVezAgendaOFuturoECancelaORetirado() throws Exception {
        // A time of 0 means show now; n2 and n3 fall 60 s and 90 s ahead.
        servidor.publicar("n1", "notificacao", "Promoção", "Tudo pela metade", 0, false);
        servidor.publicar("n2", "notificacao", "Amanhã", "Frete grátis", agora() + 60_000, false);
        servidor.publicar("n3", "notificacao", "Cupom", "Vale 10", agora() + 90_000, false);
        // Assertions follow directly with no waiting, so `buscar` has posted and scheduled
        // everything by the time it returns.
        BuscaAvisos.buscar(app);
        assertNotNull(notificacao("n1"));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        BuscaAvisos.buscar(app);
        assertNull("shown once", notificacao("n1"));
        assertNotNull(alarme("n3"));

        // Withdrawing a notice on the server must cancel its pending alarm at the next fetch.
        servidor.retirar("n3");
        BuscaAvisos.buscar(app);
        assertNull(alarme("n3"));

        // Firing the alarm delivers its pending intent. The notification appears only after the
        // looper has run, hence the wait.
        alarmes().fireAlarm(alarme("n2"));
        esperarAte(() -> notificacao("n2") != null);
        assertEquals("Amanhã", notificacao("n2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Frete grátis", notificacao("n2").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void receptorSemExtrasBuscaEReagenda() throws Exception {
        servidor.publicar("n4", "notificacao", "Novidade", "Chegou coleção", 0, false);
        // An explicit broadcast with no extras acts as a poll: the receiver fetches and schedules
        // the next polling alarm.
        app.sendBroadcast(new Intent(app, AvisoReceiver.class));
        esperarAte(() -> notificacao("n4") != null && alarme(null) != null);
        // The next poll must fall in (3 000, 5 000] ms from now. The lower bound leaves room for
        // time spent between scheduling and this line.
        long espera = alarme(null).triggerAtTime - agora();
        assertTrue(espera > 3_000 && espera <= 5_000);
    }

    @Test
    public void avisosAoVivoAplicaCadaLoteEGuardaOCursor() throws Exception {
        // Once started, the service receives each publish and withdrawal as it happens, so no
        // `buscar` call appears below.
        ServiceController<AvisosAoVivo> vivo = Robolectric.buildService(AvisosAoVivo.class).create().startCommand(0, 1);
        try {
            servidor.publicar("v1", "notificacao", "Ao vivo", "Chegou agora", 0, false);
            esperarAte(() -> notificacao("v1") != null);
            servidor.publicar("v2", "notificacao", "Mais tarde", "Daqui a pouco", agora() + 60_000, false);
            esperarAte(() -> alarme("v2") != null);
            servidor.retirar("v2");
            esperarAte(() -> alarme("v2") == null);
            // A true last flag with a time 60 s ahead must still show at once and leave no alarm.
            servidor.publicar("v3", "notificacao", "Toque", "Já, não mais tarde", agora() + 60_000, true);
            esperarAte(() -> notificacao("v3") != null);
            assertNull(alarme("v3"));
            // After the last batch, the stored "ouvindoDesde" value must equal the server's
            // cursor.
            esperarAte(() -> app.getSharedPreferences(BuscaAvisos.PREFS, Context.MODE_PRIVATE)
                    .getLong("ouvindoDesde", 0) == servidor.cursor());
        } finally {
            vivo.destroy();
        }
    }

    @Test
    public void depoisDoBootAgendaLigaOAoVivoEBusca() throws Exception {
        servidor.publicar("b1", "notificacao", "Bom dia", "Loja aberta", 0, false);
        // A boot broadcast must fetch, set the polling alarm and start `AvisosAoVivo`.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        esperarAte(() -> notificacao("b1") != null);
        assertNotNull(alarme(null));
        assertEquals(AvisosAoVivo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void instanteLeIsoComESemMilissegundos() {
        // Millisecond fractions are kept, so ".250Z" yields base + 250. Text that does not parse,
        // an empty string and null all yield 0.
        long base = Instant.parse("2026-12-15T21:00:00Z").toEpochMilli();
        assertEquals(base, BuscaAvisos.instante("2026-12-15T21:00:00Z"));
        assertEquals(base + 250, BuscaAvisos.instante("2026-12-15T21:00:00.250Z"));
        assertEquals(0, BuscaAvisos.instante("amanhã"));
        assertEquals(0, BuscaAvisos.instante(""));
        assertEquals(0, BuscaAvisos.instante(null));
    }

    @Test
    public void menosDeUmSegundoEMeioContaComoAgora() throws Exception {
        // f1 is 1 s ahead and is shown at once; f2 is 3 s ahead and is scheduled, so the cut-off
        // lies between the two.
        servidor.publicar("f1", "notificacao", "Quase", "Agora", agora() + 1_000, false);
        servidor.publicar("f2", "notificacao", "Logo", "Em 3 s", agora() + 3_000, false);
        BuscaAvisos.buscar(app);
        assertNotNull(notificacao("f1"));
        assertNull(alarme("f1"));
        assertNull(notificacao("f2"));
        assertNotNull(alarme("f2"));
    }

    @Test
    public void alarmeTocaAbreATelaEConfirmarEncerraDeVez() throws Exception {
        // An "alarme" notice with time 0 fires during the fetch itself.
        servidor.publicar("a1", "alarme", "Pedido pronto", "Retire no balcão", 0, false);
        BuscaAvisos.buscar(app);
        // Lets the main-thread work started by the fetch run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The low 16 bits of a wake lock's flags hold its level; higher bits carry flags such as
        // waking the device.
        int nivel = (int) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags") & 0xffff;
        assertEquals("the wake lock turns the screen on", PowerManager.SCREEN_BRIGHT_WAKE_LOCK, nivel);
        Intent som = shadowOf(app).getNextStartedService();
        assertEquals(AlarmeService.class.getName(), som.getComponent().getClassName());
        // The service is built with the intent it was started with, so it reads the notice's title
        // from that intent.
        AlarmeService servico = Robolectric.buildService(AlarmeService.class, som).create().startCommand(0, 1).get();
        assertEquals("duh_loja_alarme", shadowOf(servico).getLastForegroundNotification().getChannelId());
        assertEquals("Pedido pronto", shadowOf(servico).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        Intent abrir = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmeActivity.class.getName(), abrir.getComponent().getClassName());
        AlarmeActivity tela = Robolectric.buildActivity(AlarmeActivity.class, abrir).setup().get();
        assertEquals("Pedido pronto", ((TextView) tela.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Retire no balcão", ((TextView) tela.findViewById(R.id.mensagem)).getText().toString());
        // Back is ignored: the screen stays until the alarm is confirmed.
        tela.onBackPressed();
        assertFalse(tela.isFinishing());

        // Cleared so the next started activity checked is the one that the confirm click opens.
        shadowOf(app).clearNextStartedActivities();
        tela.findViewById(R.id.confirmar).performClick();
        assertTrue(tela.isFinishing());
        assertEquals(AlarmeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("https://loja.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // Clears the record so that a second fetch which still sees a1 can be shown to start
        // nothing.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        BuscaAvisos.buscar(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("not fired again", shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void telaDeAlarmeFechadaSemConfirmarParaDeVibrar() {
        // Opened directly with only an id, with no server or service involved.
        Intent abrir = new Intent(app, AlarmeActivity.class).putExtra("id", "a4");
        ActivityController<AlarmeActivity> tela = Robolectric.buildActivity(AlarmeActivity.class, abrir).setup();
        ShadowVibrator vibracao = shadowOf((Vibrator) tela.get().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibracao.isVibrating());
        // Destroying the screen without confirming must stop the vibration it started.
        tela.destroy();
        assertFalse(vibracao.isVibrating());
    }

    @Test
    public void alarmeFuturoViraDespertador() throws Exception {
        // A future alarm notice becomes an alarm-clock alarm with the exact trigger time, and no
        // service starts now.
        long quando = agora() + 60_000;
        servidor.publicar("a2", "alarme", "Cupom", "Vence hoje", quando, false);
        BuscaAvisos.buscar(app);
        assertEquals(quando, alarme("a2").getAlarmClockInfo().getTriggerTime());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mesmoAlarmeEmMenosDe4sEIgnorado() {
        // A repeat for the same id is dropped: two calls start the service only once. After
        // `idleFor` has run 4 s of the looper's clock, a third call starts it again.
        BuscaAvisos.dispararAlarme(app, "a3", "Oi", "De novo");
        BuscaAvisos.dispararAlarme(app, "a3", "Oi", "De novo");
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        BuscaAvisos.dispararAlarme(app, "a3", "Oi", "De novo");
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
    }
}
