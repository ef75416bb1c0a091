/*
 * Handles a broadcast that either carries one notice or carries none. A notice is shown as an
 * alarm or as an ordinary notification depending on the tipo extra; without one, notices are
 * fetched. The work runs on a background thread under goAsync, holding a partial wake lock.
 */
package com.landavex.loja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AvisoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intent) {
        Context ctx = contexto.getApplicationContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm == null ? null :
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "duh:avisos");
        // The 25 s timeout makes the lock release itself even if the thread hangs.
        if (lock != null) lock.acquire(25000);
        PendingResult resultado = goAsync();
        new Thread(() -> {
            try {
                // Any tipo other than "alarme", including none, produces a plain notification.
                if (intent != null && intent.hasExtra("avisoId")) {
                    String tipo = intent.getStringExtra("tipo");
                    String id = intent.getStringExtra("avisoId");
                    String titulo = intent.getStringExtra("titulo");
                    String mensagem = intent.getStringExtra("mensagem");
                    if ("alarme".equals(tipo)) BuscaAvisos.dispararAlarme(ctx, id, titulo, mensagem);
                    else BuscaAvisos.mostrarNotificacao(ctx, id, titulo, mensagem);
                } else {
                    BuscaAvisos.buscar(ctx);
                }
            } catch (Exception ignored) {
            } finally {
                // In every case, success or failure, the live listener is restarted, the next run
                // is scheduled, the lock is released and the broadcast is finished.
                AvisosAoVivo.ligar(ctx);
                BuscaAvisos.agendar(ctx);
                if (lock != null && lock.isHeld()) lock.release();
                resultado.finish();
            }
        }, "duh-aviso-receiver").start();
    }
}
