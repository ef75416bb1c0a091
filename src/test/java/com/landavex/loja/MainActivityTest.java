/*
 * Tests the store screen as `MainActivity` builds it. The areas covered are WebView settings and
 * history, serving and injecting the app's own assets, the menu bridge, the back-button chain, the
 * blocked admin path, outside links, downloads, the file chooser, the progress bar and the order
 * of permission requests. `abrir` builds a fresh activity and keeps its WebView, shadow and
 * client. It then clears started activities, so each test sees only what it causes itself.
 */
package com.landavex.loja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.SeletorDeArquivos;

/** The store screen, through MainActivity as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controle;
    private MainActivity tela;
    private WebView web;
    private ShadowWebView sombra;
    private WebViewClient cliente;

    @Before
    public void abrir() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        tela = controle.get();
        web = tela.findViewById(R.id.web);
        sombra = shadowOf(web);
        cliente = sombra.getWebViewClient();
        // Clears anything started during setup.
        shadowOf(tela).clearNextStartedActivities();
    }

    /**
     * A minimal main-frame GET with a gesture and no headers; only the URL changes between calls.
     */
    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void esperarTela() {
        // Bridge calls post their view changes to the main thread, so the view shows them only
        // after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void abreALojaComSeusAjustesERestauraOHistorico() {
        // Setup loads the store's start page with JavaScript, DOM storage and cookies on, and an
        // app tag appended to the user agent.
        assertEquals("https://minhaloja.example/", sombra.getLastLoadedUrl());
        WebSettings ajustes = web.getSettings();
        assertTrue(ajustes.getJavaScriptEnabled());
        assertTrue(ajustes.getDomStorageEnabled());
        assertTrue(ajustes.getUserAgentString().endsWith(" MinhaLojaApp/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());

        // Two history entries and a recreate: the saved state must bring back the last page along
        // with the ability to go back.
        sombra.pushEntryToHistory("https://minhaloja.example/");
        sombra.pushEntryToHistory("https://minhaloja.example/produto/7");
        controle.recreate();
        WebView nova = controle.get().findViewById(R.id.web);
        assertEquals("https://minhaloja.example/produto/7", nova.getUrl());
        assertTrue(nova.canGoBack());
    }

    @Test
    public void serveOsArquivosDoAppEOsPoeEmCadaPagina() throws Exception {
        // Requests to the asset host are answered from the app's files with a MIME type. The same
        // file name on the store host yields null, so the WebView loads it normally.
        WebResourceResponse css = cliente.shouldInterceptRequest(web,
                pedido("https://appassets.androidplatform.net/assets/loja.css"));
        assertEquals("text/css", css.getMimeType());
        assertTrue(ler(css.getData()).contains("menu-aberto"));
        WebResourceResponse js = cliente.shouldInterceptRequest(web,
                pedido("https://appassets.androidplatform.net/assets/loja.js"));
        assertTrue(ler(js.getData()).contains("DuhLoja.temMenu"));
        assertNull(cliente.shouldInterceptRequest(web, pedido("https://minhaloja.example/loja.css")));

        // Every finished page gets a script that adds the stylesheet and script. The
        // `querySelector` check on the marked link keeps a second run from adding them again.
        cliente.onPageFinished(web, "https://minhaloja.example/");
        String injecao = sombra.getLastEvaluatedJavascript();
        assertTrue(injecao.contains("https://appassets.androidplatform.net/assets/loja.css"));
        assertTrue(injecao.contains("https://appassets.androidplatform.net/assets/loja.js"));
        assertTrue("put in once", injecao.contains("querySelector('link[data-duh-loja]')"));
    }

    @Test
    public void botaoDoMenuApareceSoComMenuEAlternaAClasse() {
        View menu = tela.findViewById(R.id.menu);
        assertEquals(View.GONE, menu.getVisibility());
        // Fetches the object the activity registered as the page's JavaScript interface.
        MainActivity.Ponte ponte = (MainActivity.Ponte) sombra.getJavascriptInterface("DuhLoja");
        ponte.temMenu(true);
        esperarTela();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The button only toggles a class on the page; the page's own CSS shows the menu.
        menu.performClick();
        assertEquals("document.documentElement.classList.toggle('menu-aberto')",
                sombra.getLastEvaluatedJavascript());
        ponte.temMenu(false);
        esperarTela();
        assertEquals(View.GONE, menu.getVisibility());
    }

    /** Presses back, and answers the page's check for an open menu. */
    private void voltar(String resposta) {
        // Back runs a script on the page. The answer comes as evaluateJavascript gives it, a JSON
        // value, so a quoted "menu" means the menu is open.
        tela.getOnBackPressedDispatcher().onBackPressed();
        sombra.getLastEvaluatedJavascriptCallback().onReceiveValue(resposta);
        esperarTela();
    }

    @Test
    public void voltarFechaOMenuDepoisVoltaAPaginaDepoisFechaOApp() {
        // With the menu open, back closes it: no page goes back and the screen stays.
        voltar("\"menu\"");
        assertEquals(0, sombra.getGoBackInvocations());
        assertFalse(tela.isFinishing());

        // With no menu and with history, back goes one page back.
        sombra.setCanGoBack(true);
        voltar("\"\"");
        assertEquals(1, sombra.getGoBackInvocations());
        assertFalse(tela.isFinishing());

        // With no menu and no history, back closes the screen.
        sombra.setCanGoBack(false);
        voltar("\"\"");
        assertTrue(tela.isFinishing());
    }

    @Test
    public void painelAdminFicaBloqueado() {
        // Admin paths are blocked on the store host and its www form, with a toast.
        // "/administrador" passes, so the match is on a whole path segment.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://minhaloja.example/admin/pedidos")));
        assertEquals("Este aplicativo é só para comprar.", ShadowToast.getTextOfLatestToast());
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://www.minhaloja.example/admin")));
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://minhaloja.example/administrador")));

        // If an admin page finishes loading anyway, the start page is loaded again. Resetting the
        // toasts first proves the toast comes from this step.
        web.loadUrl("https://minhaloja.example/produto/1");
        ShadowToast.reset();
        cliente.onPageFinished(web, "https://minhaloja.example/admin");
        assertEquals("https://minhaloja.example/", sombra.getLastLoadedUrl());
        assertEquals("Este aplicativo é só para comprar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksDeForaAbremEmOutroApp() {
        // The store host and its subdomains stay in the WebView. A host that only contains the
        // store's name opens in another app through ACTION_VIEW.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://minhaloja.example/carrinho")));
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://m.minhaloja.example/")));
        assertNull(shadowOf(tela).getNextStartedActivity());

        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://xminhaloja.example/")));
        Intent fora = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://xminhaloja.example/", fora.getDataString());
    }

    @Test
    public void downloadsVaoAoGerenciadorComOCookieDaSessao() {
        ShadowDownloadManager baixador = shadowOf((DownloadManager) tela.getSystemService(Context.DOWNLOAD_SERVICE));
        // The session cookie set here must travel in the download request's headers.
        CookieManager.getInstance().setCookie("https://minhaloja.example/", "sessao=abc");

        // An .apk link becomes a download with a fixed title instead of the URL's file name, plus
        // a toast.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://minhaloja.example/app/loja-v2.apk")));
        assertEquals(1, baixador.getRequestCount());
        ShadowDownloadManager.ShadowRequest apk = shadowOf(baixador.getRequest(0));
        assertEquals("MinhaLoja.apk", apk.getTitle().toString());
        assertTrue(apk.getRequestHeaders().toString().contains("sessao=abc"));
        assertEquals("Baixando MinhaLoja.apk", ShadowToast.getTextOfLatestToast());

        // Here the title comes from the content-disposition file name.
        sombra.getDownloadListener().onDownloadStart("https://minhaloja.example/nota.pdf", "ua",
                "attachment; filename=nota.pdf", "application/pdf", 10);
        assertEquals(2, baixador.getRequestCount());
        assertEquals("nota.pdf", shadowOf(baixador.getRequest(1)).getTitle().toString());

        // blob: and data: URLs are skipped, so the count stays at 2.
        sombra.getDownloadListener().onDownloadStart("blob:https://minhaloja.example/1", "ua", "", "image/png", 10);
        sombra.getDownloadListener().onDownloadStart("data:text/plain,oi", "ua", "", "text/plain", 2);
        assertEquals(2, baixador.getRequestCount());

        // An ftp URL cannot be handed to the download manager, so the user gets an error toast
        // instead.
        sombra.getDownloadListener().onDownloadStart("ftp://minhaloja.example/x.zip", "ua", "", "application/zip", 1);
        assertEquals("Não foi possível baixar o arquivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = SeletorDeArquivos.class)
    public void seletorDeArquivosDevolveAEscolhaOuNulo() {
        WebChromeClient cromo = sombra.getWebChromeClient();
        // One-slot arrays let the lambda record what it received.
        Uri[][] recebido = new Uri[1][];
        boolean[] respondeu = {false};
        ValueCallback<Uri[]> resposta = uris -> { recebido[0] = uris; respondeu[0] = true; };
        WebChromeClient.FileChooserParams parametros = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        // Returning true means the app takes over the callback and starts a chooser for a result.
        assertTrue(cromo.onShowFileChooser(web, resposta, parametros));
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        Uri foto = Uri.parse("content://fotos/1");
        // A result of OK carrying one URI comes back to the page as a one-element array.
        shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(foto, recebido[0][0]);

        // Cancelling must still invoke the callback, with null, so the page is not left waiting.
        respondeu[0] = false;
        assertTrue(cromo.onShowFileChooser(web, resposta, parametros));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(respondeu[0]);
        assertNull(recebido[0]);
    }

    @Test
    public void barraDeProgressoApareceEDesaparece() {
        ProgressBar progresso = tela.findViewById(R.id.progresso);
        // Visible with the value while loading; hidden at 100.
        sombra.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progresso.getVisibility());
        assertEquals(40, progresso.getProgress());
        sombra.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progresso.getVisibility());
    }

    @Test
    public void pedeUmaPermissaoACadaVoltaAoApp() {
        // Nothing granted yet: notifications first, then one settings screen on each return.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        // With notifications granted and exact alarms refused, the settings steps follow.
        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Each resume opens the next screen in this order, whether or not the last one was
        // granted. After the fourth, a resume opens nothing.
        String[] esperado = {Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION};
        for (String acao : esperado) {
            controle.pause().resume();
            assertEquals(acao, shadowOf(tela).getNextStartedActivity().getAction());
        }
        controle.pause().resume();
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    private static String ler(InputStream dados) throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        dados.transferTo(saida);
        return saida.toString(StandardCharsets.UTF_8);
    }
}
