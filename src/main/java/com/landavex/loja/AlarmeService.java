/*
 * Foreground service that raises one alarm. From the id, title and message extras it builds an
 * ongoing alarm notification whose tap and full-screen intent open AlarmeActivity, and it puts the
 * service in the foreground with it. It then loops the default alarm sound and a vibration, and
 * also tries to launch the activity directly. An intent without an id stops the service at once.
 * parar silences both sound and vibration; it runs before each new start and when the service is
 * destroyed, which AlarmeActivity triggers on confirm.
 */
package com.landavex.loja;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AlarmeService extends Service {
    private Ringtone toque;
    private Vibrator vibracao;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no alarm to show, so the service stops without being restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("id");
        String titulo = intent.getStringExtra("titulo");
        String mensagem = intent.getStringExtra("mensagem");
        if (id == null || id.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        BuscaAvisos.garantirCanalAlarme(this);
        // NEW_TASK is required to start an activity from a service context.
        Intent full = new Intent(this, AlarmeActivity.class);
        full.putExtra("id", id);
        full.putExtra("titulo", titulo);
        full.putExtra("mensagem", mensagem);
        full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the id, and UPDATE_CURRENT makes a later start with the same
        // code replace the stored extras rather than keep the old ones.
        PendingIntent abrir = PendingIntent.getActivity(this, BuscaAvisos.codigo(id), full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // The silent channel "duh_loja_alarme" on 26+, since this service plays the sound itself.
        // garantirCanalAlarme is called above, before it is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = new Notification.Builder(this, "duh_loja_alarme");
        else builder = new Notification.Builder(this);
        // The full-screen intent with high priority lets the system open AlarmeActivity directly
        // when the device is locked.
        builder.setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(titulo == null || titulo.isEmpty() ? "Minha Loja" : titulo)
                .setContentText(mensagem)
                .setStyle(new Notification.BigTextStyle().bigText(mensagem))
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(abrir)
                .setFullScreenIntent(abrir, true);
        Notification aviso = builder.build();
        // API 34+ requires a foreground service type, passed here as special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The notification id is the same code as the PendingIntent, so a repeat alarm with
            // the same id replaces its notification.
            startForeground(BuscaAvisos.codigo(id), aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(BuscaAvisos.codigo(id), aviso);
        }
        tocar();
        try { startActivity(full); } catch (Exception ignored) { }
        // If the process is killed, the last intent is delivered again, and the alarm sound and
        // notification come back.
        return START_REDELIVER_INTENT;
    }

    private void tocar() {
        // Stops any earlier sound first, so a second alarm does not leave two ringtones playing.
        parar();
        Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back to the phone ringtone when no default alarm sound is set.
        if (som == null) som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        toque = RingtoneManager.getRingtone(this, som);
        if (toque != null) {
            toque.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Looping needs API 28+; below that the sound plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) toque.setLooping(true);
            toque.play();
        }
        vibracao = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibracao != null) {
            // 500 ms on, 400 ms off, 500 ms on, repeating from index 0 until cancelled.
            long[] padrao = new long[]{0, 500, 400, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibracao.vibrate(VibrationEffect.createWaveform(padrao, 0));
            } else {
                vibracao.vibrate(padrao, 0);
            }
        }
    }

    private void parar() {
        if (toque != null && toque.isPlaying()) toque.stop();
        toque = null;
        if (vibracao != null) vibracao.cancel();
    }

    @Override
    public void onDestroy() {
        parar();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is used only through start and stop.
        return null;
    }
}
