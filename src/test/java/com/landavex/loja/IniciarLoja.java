/*
 * Runs the whole app as a live session instead of asserting anything. Each pass of the loop
 * advances the main looper by the real time elapsed since the previous pass. It then handles, in
 * order, the activities the app started, the services it started or stopped, the alarms now due,
 * and the notifications and toasts to print. `vistos` and `toasts` carry over between passes, so
 * each event is printed only once. `servicos` keeps one live service per class, so repeated starts
 * reach the same instance.
 */
package com.landavex.loja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorAvisos;

/**
 * The start: runs the app under Robolectric, its host here, against the notices server's stand-in
 * loaded with the notices of a JSON file (-Davisos=, default stubs/avisos.json), for -Dsegundos=
 * (default 20). It does the Android system's part and no more: runs the main looper in real time,
 * starts the services and activities that the app asks for, delivers due alarms, grants the
 * permissions the app asks for as a user would, and prints what the app did. Each screen shown is
 * saved as a PNG under target/. The plain test run leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarLoja {
    /**
     * Base for the log's time offsets and for the end time. It also serves as the first `antes`,
     * so the first idle covers the setup time.
     */
    private final long inicio = System.currentTimeMillis();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service's class name. A start for a service already running goes to the same
     * instance as `onStartCommand`, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> servicos = new HashMap<>();
    /**
     * Holds keys such as "agendado " + title + time and "notificação " + id + title. A change of
     * title under the same id therefore prints again.
     */
    private final Set<String> vistos = new HashSet<>();
    private final SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");
    /**
     * Kept because a permission request is read back from this activity's shadow.
     */
    private ActivityController<MainActivity> loja;
    /**
     * Reused while it is not finishing, so a later alarm reaches the open screen through
     * `newIntent`.
     */
    private ActivityController<AlarmeActivity> alarme;
    /**
     * Number of toasts already printed.
     */
    private int toasts;

    @Test
    public void iniciar() throws Exception {
        ServidorAvisos servidor = ServidorAvisos.iniciar(new File(System.getProperty("avisos", "stubs/avisos.json")));
        // `Long.getLong` falls back to 20 when the property is absent, giving 20 000 ms.
        long fim = inicio + 1000 * Long.getLong("segundos", 20);
        loja = Robolectric.buildActivity(MainActivity.class).setup();
        dizer("página carregada: " + shadowOf((WebView) loja.get().findViewById(R.id.web)).getLastLoadedUrl());
        salvar(loja.get(), "tela-loja.png");
        // Each pass idles for exactly the real time since the last pass; a pass that took 130 ms
        // idles 130 ms. This keeps delays posted to the looper in step with the wall clock.
        for (long antes = inicio, agora; (agora = System.currentTimeMillis()) < fim; antes = agora) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(agora - antes));
            atividades();
            servicos();
            alarmes();
            relatar();
            // Paces the loop at about ten passes a second.
            Thread.sleep(100);
        }
        // Services still running are destroyed before the server stops.
        for (ServiceController<? extends Service> servico : servicos.values()) servico.destroy();
        servidor.parar();
    }

    private void dizer(String texto) {
        // Prints the seconds since `inicio` with one decimal; 12 345 ms prints as " 12.3s".
        System.out.printf("[loja +%5.1fs] %s%n", (System.currentTimeMillis() - inicio) / 1000.0, texto);
    }

    /** Activities the app started: its alarm screen, the system's permission screens, other apps. */
    private void atividades() throws Exception {
        boolean voltou = false;
        // Drains every activity started since the last pass.
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            String acao = String.valueOf(it.getAction());
            if (it.getComponent() != null && it.getComponent().getClassName().equals(AlarmeActivity.class.getName())) {
                // The alarm screen is printed and saved only when `AlarmeActivity.aberto` differs
                // after the delivery, so a repeat delivery adds no second print.
                String antes = AlarmeActivity.aberto;
                if (alarme != null && !alarme.get().isFinishing()) alarme.newIntent(it);
                else alarme = Robolectric.buildActivity(AlarmeActivity.class, it).setup();
                Activity tela = alarme.get();
                if (!antes.equals(AlarmeActivity.aberto)) {
                    dizer("tela de alarme: " + texto(tela, R.id.titulo) + " / " + texto(tela, R.id.mensagem)
                            + " / " + texto(tela, R.id.hora));
                    salvar(tela, "tela-alarme.png");
                }
                continue;
            }
            dizer("o app abriu: " + acao + (it.getData() == null ? "" : " " + it.getData()));
            // Any other activity means the app left the foreground; its return is played once
            // after the queue is empty.
            voltou = true;
            boolean permitiu = true;
            switch (acao) {
                case "android.content.pm.action.REQUEST_PERMISSIONS":
                    // Grants exactly the permissions named in the app's most recent request.
                    shadowOf(app).grantPermissions(shadowOf(loja.get()).getLastRequestedPermission().requestedPermissions);
                    break;
                case Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM:
                    ShadowAlarmManager.setCanScheduleExactAlarms(true);
                    break;
                case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                    break;
                case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                    ShadowSettings.setCanDrawOverlays(true);
                    break;
                // Links and other intents count only as a trip out and back.
                default:
                    permitiu = false;
            }
            dizer(permitiu ? "o usuário permitiu e voltou ao app" : "o usuário voltou ao app");
        }
        // The user comes back to the app, which asks for its next permission.
        if (voltou) loja.pause().resume();
    }

    private void servicos() throws Exception {
        // Drains the starts first, then the stops, so a service started and stopped within one
        // pass is created and then destroyed.
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            String nome = it.getComponent().getClassName();
            ServiceController<? extends Service> servico = servicos.get(nome);
            if (servico == null) {
                // Loads the service class by its name; `asSubclass` fails for a component that is
                // not a `Service`.
                servico = Robolectric.buildService(Class.forName(nome).asSubclass(Service.class), it).create();
                servicos.put(nome, servico);
                dizer("serviço iniciado: " + it.getComponent().getShortClassName());
            }
            // Every start, the first one included, delivers `onStartCommand` with that start's
            // intent.
            servico.withIntent(it).startCommand(0, 1);
        }
        for (Intent it; (it = shadowOf(app).getNextStoppedService()) != null; ) {
            // Removed from the map, so a later start builds a new instance.
            ServiceController<? extends Service> servico = servicos.remove(it.getComponent().getClassName());
            if (servico != null) servico.destroy();
            dizer("serviço parado: " + it.getComponent().getShortClassName());
        }
    }

    /** Prints each notice alarm that the app schedules, and delivers every alarm when it is due. */
    private void alarmes() {
        ShadowAlarmManager relogio = shadowOf(app.getSystemService(AlarmManager.class));
        // Walks a copy, because firing an alarm changes the scheduled list being walked.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(relogio.getScheduledAlarms())) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            String titulo = it.getStringExtra("titulo");
            String hora = formatoHora.format(new Date(a.triggerAtTime));
            // Only alarms whose intent carries a "titulo" extra are printed, each once per title
            // and time.
            if (titulo != null && vistos.add("agendado " + titulo + hora)) {
                dizer("agendado para " + hora + (a.getAlarmClockInfo() != null ? " (despertador): " : ": ") + titulo);
            }
            // An alarm at or before now is fired; what its intent causes runs when the looper
            // idles on the next pass.
            if (a.triggerAtTime <= System.currentTimeMillis()) relogio.fireAlarm(a);
        }
    }

    /** Prints each notification posted and each toast shown. */
    private void relatar() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posta : nm.getActiveNotifications()) {
            Notification n = posta.getNotification();
            String titulo = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (vistos.add("notificação " + posta.getId() + titulo)) {
                dizer("notificação: " + titulo + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (n.fullScreenIntent != null ? " (tela cheia)" : ""));
            }
        }
        // Catches up from the last count to the shown count, reading the latest toast's text for
        // each step.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            dizer("aviso na tela: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private void salvar(Activity tela, String nome) throws Exception {
        // Runs pending layout work first, so the decor view has its size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View raiz = tela.getWindow().getDecorView();
        // The image matches the decor view's current width and height.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        // The path is relative to the working directory; a later save under the same name
        // overwrites the file.
        File arquivo = new File("target", nome);
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        dizer("imagem salva: " + arquivo);
    }
}
