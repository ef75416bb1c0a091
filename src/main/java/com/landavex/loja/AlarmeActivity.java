/*
 * Shows a full-screen alarm over the lock screen for one notice, with looping pulse and bar
 * animations and a repeating vibration, until the user presses the confirm button. The notice id,
 * title and message arrive as intent extras, both at creation and through onNewIntent. mostrar
 * rewrites the text and records the id in the shared static field aberto. Confirming reports the
 * id through BuscaAvisos, stops AlarmeService, opens a web page and finishes. Destroying the
 * screen without confirming hands the id back through BuscaAvisos.soltarToque instead.
 */
package com.landavex.loja;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmeActivity extends AppCompatActivity {
    private Vibrator vibracao;
    /**
     * Starts as an empty string so the equals check in onDestroy works even if no intent was ever
     * shown.
     */
    private String idAtual = "";
    /**
     * Set only by confirmar; lets onDestroy tell a confirmation apart from any other way the
     * screen goes away.
     */
    private boolean confirmou;
    /**
     * Static, so it is shared by every instance and holds the id of the alarm last shown, or ""
     * once it is handled. If a newer instance overwrites it, an older instance's onDestroy no
     * longer matches and skips soltarToque.
     */
    static String aberto = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 27+ the activity methods are used; the window flags below cover older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        getWindow().setStatusBarColor(Color.parseColor("#4A0C1C"));
        getWindow().setNavigationBarColor(Color.parseColor("#FFC1B4"));
        setContentView(R.layout.activity_alarme);
        // Both pulses use a 1700 ms cycle, so the 900 ms delay keeps the second ring roughly half
        // a cycle behind the first.
        pulsar(findViewById(R.id.pulso), 0L);
        pulsar(findViewById(R.id.pulso2), 900L);
        // The bars start 0, 120 and 240 ms apart, so they bounce out of step.
        balancar(findViewById(R.id.barra1), 0.45f, 1.00f, 0L);
        balancar(findViewById(R.id.barra2), 0.35f, 1.00f, 120L);
        balancar(findViewById(R.id.barra3), 0.50f, 1.00f, 240L);
        mostrar(getIntent());
        Button confirmar = findViewById(R.id.confirmar);
        confirmar.setOnClickListener(v -> confirmar());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the latest alarm rather than the
        // first one.
        setIntent(intent);
        mostrar(intent);
    }

    private void mostrar(Intent intent) {
        String id = intent.getStringExtra("id");
        // A missing id becomes "", which is what aberto and BuscaAvisos then receive.
        idAtual = id == null ? "" : id;
        aberto = idAtual;
        String titulo = intent.getStringExtra("titulo");
        String mensagem = intent.getStringExtra("mensagem");
        TextView textoTitulo = findViewById(R.id.titulo);
        TextView textoMensagem = findViewById(R.id.mensagem);
        TextView hora = findViewById(R.id.hora);
        textoTitulo.setText(titulo == null || titulo.isEmpty() ? "Minha Loja" : titulo);
        textoMensagem.setText(mensagem == null ? "" : mensagem);
        // The time is always shown as HH:mm in the São Paulo zone, whatever the device's own zone
        // is.
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));
        formato.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        hora.setText(formato.format(new Date()));
        vibrar();
    }

    private void vibrar() {
        // If a vibration is already running, a second alarm arriving through onNewIntent does not
        // restart it. parar resets the field to null so that the next call can start again.
        if (vibracao != null) return;
        vibracao = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibracao == null) return;
        // Waveform timings in ms: 0 delay, then 700 on, 180 off, 700 on, 180 off, 1100 on. Repeat
        // index 0 loops the whole pattern until cancel is called.
        long[] padrao = new long[]{0, 700, 180, 700, 180, 1100};
        // On API 33+ the vibration is tagged with alarm usage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes attrs = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM);
            vibracao.vibrate(VibrationEffect.createWaveform(padrao, 0), attrs);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibracao.vibrate(VibrationEffect.createWaveform(padrao, 0));
        } else {
            vibracao.vibrate(padrao, 0);
        }
    }

    private void pulsar(View alvo, long atraso) {
        if (alvo == null) return;
        // Each ring grows from 0.72 to 1.35 scale while fading from 0.5 alpha to invisible, then
        // jumps back and repeats.
        ObjectAnimator x = ObjectAnimator.ofFloat(alvo, View.SCALE_X, 0.72f, 1.35f);
        ObjectAnimator y = ObjectAnimator.ofFloat(alvo, View.SCALE_Y, 0.72f, 1.35f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(alvo, View.ALPHA, 0.50f, 0.0f);
        for (ObjectAnimator animator : new ObjectAnimator[]{x, y, alpha}) {
            animator.setDuration(1700);
            animator.setStartDelay(atraso);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    private void balancar(View alvo, float a, float b, long atraso) {
        if (alvo == null) return;
        // REVERSE makes the bar go a→b→a, taking 280 ms in each direction, for as long as the
        // activity lives.
        ObjectAnimator animator = ObjectAnimator.ofFloat(alvo, View.SCALE_Y, a, b);
        animator.setDuration(280);
        animator.setStartDelay(atraso);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    private void parar() {
        if (vibracao != null) vibracao.cancel();
        // Cleared so vibrar can start a fresh vibration later.
        vibracao = null;
    }

    private void confirmar() {
        // Must be set before finish so that onDestroy does not also release the alarm through
        // soltarToque.
        confirmou = true;
        aberto = "";
        parar();
        BuscaAvisos.confirmarAlarme(this, idAtual);
        // Stopping the service ends its ringtone, its vibration and its foreground notification.
        stopService(new Intent(this, AlarmeService.class));
        Intent abrir = new Intent(Intent.ACTION_VIEW, Uri.parse("https://loja.example/"));
        // NEW_TASK is needed because this activity finishes right after launching the page.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can open the link, the exception is ignored and the alarm still closes.
        try { startActivity(abrir); } catch (Exception ignored) { }
        finish();
    }

    /**
     * Back is swallowed, so confirmar is the only way the user can close the alarm.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Only the instance whose id still matches aberto releases it; a confirmed alarm or one
        // superseded by a newer instance does nothing here.
        if (!confirmou && idAtual.equals(aberto)) {
            aberto = "";
            BuscaAvisos.soltarToque(idAtual);
        }
        parar();
        super.onDestroy();
    }
}
