/*
 * On the received broadcast, reschedules notice checks, starts the live listener service and asks
 * BuscaAvisos for an immediate fetch.
 */
package com.landavex.loja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intent) {
        BuscaAvisos.agendar(contexto);
        AvisosAoVivo.ligar(contexto);
        BuscaAvisos.buscarAgora(contexto);
    }
}
