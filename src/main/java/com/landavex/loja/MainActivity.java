package com.landavex.loja;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends AppCompatActivity {

    private static final String INICIO = "https://minhaloja.example/";

    private WebView web;
    private Button menu;
    private ValueCallback<Uri[]> arquivo;
    private int passoPermissao = 0;
    private final Handler avisos = new Handler(Looper.getMainLooper());
    private final Runnable buscarAvisos = new Runnable() {
        @Override
        public void run() {
            BuscaAvisos.buscarAgora(MainActivity.this);
            // The runnable reschedules itself; only removeCallbacks in onPause stops the loop.
            avisos.postDelayed(this, 4000);
        }
    };

    @Override
    protected void onCreate(Bundle estadoSalvo) {
        super.onCreate(estadoSalvo);
        setContentView(R.layout.activity_main);

        /**
         * R.id.web é o WebView onde o site roda;
         * R.id.menu é o botão ☰ que liga/desliga o menu da loja.
         */
        web = findViewById(R.id.web);
        menu = findViewById(R.id.menu);
        ProgressBar progresso = findViewById(R.id.progresso);

        /**
         * WebViewAssetLoader: entrega os arquivos da pasta
         * assets/ no endereço
         * https://appassets.androidplatform.net/assets/ (loja.css e loja.js).
         */
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        /**
         * Ajustes do navegador embutido: JavaScript e armazenamento ligados;
         * zoom e botões de +/- desligados; mídia toca sem toque do usuário;
         * conteúdo misto (http junto com https) bloqueado.
         */
        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setDatabaseEnabled(true);
        ajustes.setLoadWithOverviewMode(true);
        ajustes.setUseWideViewPort(true);
        ajustes.setMediaPlaybackRequiresUserGesture(false);
        ajustes.setSupportZoom(false);
        ajustes.setBuiltInZoomControls(false);
        ajustes.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The suffix keeps the default user agent and lets the site recognise the app.
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " MinhaLojaApp/1.0");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);

        /** "Ponte": como o site (JS) fala com o Java. */
        web.addJavascriptInterface(new Ponte(this), "DuhLoja");

        web.setDownloadListener((url, ua, disposicao, mime, tamanho) -> baixar(url, disposicao, mime));

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progresso.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
                progresso.setProgress(progress);
            }

            /** Anexar arquivo no site usa o seletor de arquivos do sistema. */
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A pending callback is answered with null before being replaced, since the page
                // waits until each callback gets exactly one value.
                if (arquivo != null) arquivo.onReceiveValue(null);
                arquivo = callback;
                try {
                    startActivityForResult(params.createIntent(), 41);
                } catch (Exception e) {
                    // Returning false after clearing the field tells the WebView no chooser
                    // opened, so it cancels the request itself.
                    arquivo = null;
                    return false;
                }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            /**
             * Interceptador de endereços da loja:
             * pede para o WebViewAssetLoader entregar nosso loja.css/loja.js;
             * os demais endereços seguem o caminho de sempre.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Returns null for anything outside appassets.androidplatform.net/assets/, so
                // those requests load normally.
                return assets.shouldInterceptRequest(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri url = req.getUrl();
                /** Painel admin fica bloqueado: só mostra o aviso. */
                if (ePainel(url)) { avisarPainel(); return true; }
                if (eArquivoApk(url)) {
                    // The saved name is always MinhaLoja.apk, whatever the file is called in the
                    // URL.
                    baixar(url.toString(), "attachment; filename=MinhaLoja.apk",
                            "application/vnd.android.package-archive");
                    return true;
                }
                // Links without a host, such as mailto:, become "" here and fall through to the
                // external app.
                String host = url.getHost() == null ? "" : url.getHost();
                // The leading dot in ".minhaloja.example" keeps a host like "xminhaloja.example"
                // from counting as the store.
                boolean nossoSite = host.equals("minhaloja.example") || host.endsWith(".minhaloja.example")
                        || host.equals("appassets.androidplatform.net");
                if (!nossoSite) {
                    /** Link de fora da loja abre em outro aplicativo. */
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                /**
                 * Se a página carregada é o painel (/admin), voltamos ao
                 * início (loadUrl) e avisamos que este aplicativo é só
                 * para comprar.
                 */
                if (url != null && url.contains("://minhaloja.example/admin")) {
                    // This catches /admin pages reached by loadUrl or restoreState, which never
                    // pass through shouldOverrideUrlLoading; it checks only the bare host, not
                    // subdomains.
                    view.loadUrl(INICIO);
                    avisarPainel();
                    return;
                }

                /**
                 * Após cada página carregada, colocamos o loja.css e o
                 * loja.js (endereço com appassets...) na página. A marca
                 * data-duh-loja evita colocá-los em dobro.
                 */
                menu.setVisibility(View.GONE);
                // onPageFinished can fire more than once for a page; the data-duh-loja check keeps
                // the css and js from being added twice.
                view.evaluateJavascript(
                        "(function(){if(!document.querySelector('link[data-duh-loja]')){var l=document.createElement('link');" +
                        "l.rel='stylesheet';l.href='https://appassets.androidplatform.net/assets/loja.css';l.setAttribute('data-duh-loja','1');" +
                        "(document.head||document.documentElement).appendChild(l);}" +
                        "if(!document.querySelector('script[data-duh-loja]')){var s=document.createElement('script');" +
                        "s.src='https://appassets.androidplatform.net/assets/loja.js';s.setAttribute('data-duh-loja','1');" +
                        "(document.body||document.documentElement).appendChild(s);}})();", null);
            }
        });

        /** ☰ liga/desliga o menu do site; a "ponte" conta quando existe menu. */
        menu.setOnClickListener(v ->
                web.evaluateJavascript("document.documentElement.classList.toggle('menu-aberto')", null));

        /** Botão voltar: primeiro fecha o menu se estiver aberto, depois volta a página, por último fecha o app. */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The back decision waits for the page's answer, because evaluateJavascript is
                // asynchronous; going back or finishing happens only inside the callback.
                web.evaluateJavascript(
                        "(function(){var r=document.documentElement;if(r.classList.contains('menu-aberto')){r.classList.remove('menu-aberto');return 'menu';}return '';})()",
                        resultado -> runOnUiThread(() -> {
                            // The result arrives JSON-encoded, e.g. "\"menu\"" with quotes, so it
                            // is tested with contains rather than equals.
                            if (resultado != null && resultado.contains("menu")) return;
                            if (web.canGoBack()) web.goBack();
                            else finish();
                        }));
            }
        });

        // After recreation the saved history is restored instead of reloading the home page.
        if (estadoSalvo == null) web.loadUrl(INICIO);
        else web.restoreState(estadoSalvo);

        AvisosAoVivo.esconderFaixa(this);

        /** Canal de notificação, busca agendada de avisos e avisos ao vivo. */
        BuscaAvisos.garantirCanal(this);
        BuscaAvisos.agendar(this);
        AvisosAoVivo.ligar(this);
    }

    /**
     * Gestor de permissões: uma permissão por chamada; o passo só
     * avança quando BuscaAvisos confirma o pedido.
     */
    private void cuidarPermissoes() {
        // If the call returns false the step stays put, and the same permission is tried again on
        // the next resume.
        if (BuscaAvisos.pedirProximaPermissao(this, passoPermissao)) {
            passoPermissao++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /** Ao voltar para o app, tenta a próxima permissão. */
        cuidarPermissoes();
        /** Enquanto o app está aberto, busca avisos a cada 4s. */
        avisos.removeCallbacks(buscarAvisos);
        avisos.post(buscarAvisos);
    }

    @Override
    protected void onPause() {
        avisos.removeCallbacks(buscarAvisos);
        /** Grava imediatamente os cookies/sessão da loja. */
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /** Páginas da administração ficam bloqueadas no app. */
    private boolean ePainel(Uri url) {
        String host = url.getHost() == null ? "" : url.getHost();
        boolean landavex = host.equals("minhaloja.example") || host.endsWith(".minhaloja.example");
        if (!landavex) return false;

        String caminho = url.getPath() == null ? "" : url.getPath();
        /** Bloqueia /admin inteiro. */
        return caminho.equals("/admin") || caminho.startsWith("/admin/");
    }

    private boolean eArquivoApk(Uri url) {
        String host = url.getHost() == null ? "" : url.getHost();
        boolean landavex = host.equals("minhaloja.example") || host.endsWith(".minhaloja.example");
        if (!landavex) return false;

        String caminho = url.getPath() == null ? "" : url.getPath();
        // The match is case-sensitive: ".APK" is not treated as an app file.
        return caminho.endsWith(".apk");
    }

    private void avisarPainel() {
        Toast.makeText(this, "Este aplicativo é só para comprar.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        web.saveState(estado);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int codigo, int resultado, Intent dados) {
        super.onActivityResult(codigo, resultado, dados);
        // Code 41 must match the one passed to startActivityForResult in onShowFileChooser.
        if (codigo == 41 && arquivo != null) {
            Uri[] uris = resultado == RESULT_OK && dados != null
                    ? WebChromeClient.FileChooserParams.parseResult(resultado, dados) : null;
            // This is called even on cancel (uris null), so the page learns nothing was picked and
            // can open the chooser again.
            arquivo.onReceiveValue(uris);
            arquivo = null;
        }
    }

    private void baixar(String url, String disposicao, String mime) {
        // blob: and data: URLs cannot be fetched by DownloadManager, so they are dropped with no
        // message.
        if (url.startsWith("blob:") || url.startsWith("data:")) return;
        try {
            DownloadManager gerenciador = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request pedido = new DownloadManager.Request(Uri.parse(url));
            String nome = URLUtil.guessFileName(url, disposicao, mime);
            pedido.setTitle(nome);
            pedido.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            pedido.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
            // The WebView session cookie is copied so downloads that require a logged-in user
            // succeed.
            String sessao = CookieManager.getInstance().getCookie(url);
            if (sessao != null) pedido.addRequestHeader("Cookie", sessao);
            gerenciador.enqueue(pedido);
            Toast.makeText(this, "Baixando " + nome, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível baixar o arquivo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "Ponte" JavaScript→Java:
     * o site (ou o loja.js) avisa se tem menu; o botão ☰ só
     * aparece quando há menu.
     */
    static class Ponte {
        private final MainActivity tela;
        Ponte(MainActivity tela) { this.tela = tela; }

        @JavascriptInterface
        public void temMenu(boolean sim) {
            // JavascriptInterface methods run on a WebView background thread, so the view change
            // is posted to the UI thread.
            tela.runOnUiThread(() -> tela.menu.setVisibility(sim ? View.VISIBLE : View.GONE));
        }
    }
}
