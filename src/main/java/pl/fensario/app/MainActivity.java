/*
 * Hosts the web panel in a single full-screen WebView and adds native behaviour around it.
 * Same-host https pages stay in the WebView; a custom-scheme link starts an external browser
 * login; all other links go to the default app. Downloads are handed to the system download
 * manager with the session cookie attached. Share, shortcut and login-return intents are turned
 * into hash routes or a login URL and loaded into the same WebView. The wyborPliku callback and
 * the "weryfikator" preference are the state shared between a request and its later result. The
 * page calls back in through the Most bridge to print and to publish shortcuts.
 */
package pl.fensario.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Only https URLs whose host equals this value stay inside the WebView, and Most.skroty acts
     * only while such a page is shown.
     */
    static final String HOST = "panel.listy.example";
    static final String ADRES = "https://" + HOST + "/";
    /**
     * Request code that ties onActivityResult back to the file chooser opened in
     * onShowFileChooser.
     */
    private static final int WYBOR_PLIKU = 7;

    private WebView web;
    /**
     * Pending page callback for a file chooser, or null when none is open; set in
     * onShowFileChooser and cleared once it has been answered.
     */
    private ValueCallback<Uri[]> wyborPliku;

    @Override
    protected void onCreate(Bundle zapis) {
        super.onCreate(zapis);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);

        // Tło za WebView (kolor pod paskami systemowymi) – białe
        FrameLayout korzen = new FrameLayout(this);
        korzen.setBackgroundColor(Color.WHITE);
        korzen.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(korzen);
        // Treść nie zjeżdża pod pasek statusu/gestów ani pod klawiaturę –
        // obrysy idą na padding.
        korzen.setOnApplyWindowInsetsListener((widok, wstawki) -> {
            Insets i = wstawki.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            widok.setPadding(i.left, i.top, i.right, i.bottom);
            // Returning CONSUMED stops the same insets reaching the WebView again, so the padding
            // on the root is the only offset applied.
            return WindowInsets.CONSUMED;
        });

        WebSettings ust = web.getSettings();
        ust.setJavaScriptEnabled(true);
        ust.setDomStorageEnabled(true);
        ust.setSupportMultipleWindows(false);
        ust.setAllowFileAccess(false);
        ust.setAllowContentAccess(true);
        // Dopisek do user-agenta – strona/serwer wie, że działa w natywnej opakowce
        ust.setUserAgentString(ust.getUserAgentString() + " FENSARIOApp/1.0 (Android)");
        CookieManager.getInstance().setAcceptCookie(true);

        // Most do natywnych funkcji używanych przez frontend
        web.addJavascriptInterface(new Most(), "FensarioAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView widok, WebResourceRequest zlecenie) {
                Uri adres = zlecenie.getUrl();
                // Returning true cancels the WebView navigation. This scheme starts the browser
                // login, and the page is left where it was.
                if ("fensario-app".equals(adres.getScheme())) {
                    zalogujZewnetrznie();
                    return true;
                }
                if ("https".equals(adres.getScheme()) && HOST.equals(adres.getHost())) {
                    return false; // nasza domena → w WebView
                }
                otworz(adres); // wszystko inne → domyślna aplikacja
                return true;
            }

            // A new page gets a fresh window object, so the print override is injected again after
            // every finished load.
            @Override
            public void onPageFinished(WebView widok, String adres) {
                CookieManager.getInstance().flush(); // sesja ma przetrwać zamknięcie apki
                // window.print nie działa w WebView – przekierowanie do natywnego drukowania
                widok.evaluateJavascript(
                        "window.print=function(){FensarioAndroid.drukuj()};", null);
            }

            @Override
            public void onReceivedError(WebView widok, WebResourceRequest zlecenie,
                                        WebResourceError blad) {
                // Failed sub-resources such as images are ignored, so only a failed page load is
                // replaced by the offline screen.
                if (!zlecenie.isForMainFrame()) return;
                // With a null base URL the page is standalone. Its retry link points at ADRES,
                // which the host check in shouldOverrideUrlLoading keeps inside the WebView.
                widok.loadDataWithBaseURL(null,
                        "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                                + "<body style=\"font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;"
                                + "height:90vh;margin:0;text-align:center\"><h2 style='font-weight:600'>Brak połączenia z internetem</h2>"
                                + "<p style='color:#6E6E73'>Sprawdź Wi-Fi lub dane komórkowe.</p>"
                                + "<a href='" + ADRES + "' style='background:#0B1F4B;color:#fff;padding:14px 22px;text-decoration:none;margin-top:12px'>Spróbuj ponownie</a>"
                                + "</body></html>", "text/html", "utf-8", null);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView widok, ValueCallback<Uri[]> wywolanie,
                                             FileChooserParams parametry) {
                // An earlier chooser still waiting is answered with null, which reports it as
                // cancelled, before the new callback replaces it.
                if (wyborPliku != null) wyborPliku.onReceiveValue(null);
                wyborPliku = wywolanie;
                try {
                    startActivityForResult(parametry.createIntent(), WYBOR_PLIKU);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown. The callback is
                    // dropped so onActivityResult will not answer it later.
                    wyborPliku = null;
                    return false;
                }
            }
        });

        // Pobieranie plików – trafiają do „Pobrane", z nazwą odgadniętą z nagłówków,
        // w zalogowanej sesji – ciasteczko w nagłówku.
        web.setDownloadListener((adres, userAgent, contentDisposition, mimetype, dlugosc) -> {
            try {
                // DownloadManager fetches the file itself, outside the WebView, so the cookie and
                // user agent are copied over to keep the request in the same session.
                DownloadManager.Request zlecenie = new DownloadManager.Request(Uri.parse(adres));
                zlecenie.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(adres));
                zlecenie.addRequestHeader("User-Agent", userAgent);
                zlecenie.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                zlecenie.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(adres, contentDisposition, mimetype));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(zlecenie);
                Toast.makeText(this, "Pobieram plik – znajdziesz go w Pobranych",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure while building or queueing the request falls back to handing the URL
                // to an external app.
                otworz(Uri.parse(adres)); // awaryjnie – domyślna aplikacja/przeglądarka pobierze
            }
        });

        // „Wstecz" systemowe cofa w historii aplikacji, nie zamyka jej
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 back gestures arrive through this dispatcher; older versions reach
            // wstecz through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::wstecz);
        }

        // The home page loads only when the launching intent routed nowhere, for example a plain
        // launcher start or a lista link with a non-numeric id.
        if (!obsluzIntencje(getIntent())) {
            web.loadUrl(ADRES);
        }
    }

    private void wstecz() {
        // Walks back through the WebView history first; the activity closes only when there is no
        // earlier page.
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    public void onBackPressed() {
        // Used on versions before Android 13, where the dispatcher callback is not registered.
        wstecz();
    }

    @Override
    protected void onNewIntent(Intent intencja) {
        super.onNewIntent(intencja);
        // Storing the new intent keeps getIntent current. When nothing matches, the page already
        // shown is left as it is.
        setIntent(intencja);
        obsluzIntencje(intencja);
    }

    /** Obsługuje wejścia z okna „Udostępnij", ze skrótów i z powrotu po logowaniu.
     *  Zwraca true, gdy intencja coś załadowała. */
    private boolean obsluzIntencje(Intent intencja) {
        if (intencja == null) return false;

        // „Udostępnij" z dowolnej apki → panel dodawania
        if (Intent.ACTION_SEND.equals(intencja.getAction())) {
            String surowy = intencja.getStringExtra(Intent.EXTRA_TEXT);
            if (surowy == null) surowy = "";
            Matcher adres = Pattern.compile("https?://\\S+").matcher(surowy);
            String link = adres.find() ? adres.group() : "";
            // Reszta tekstu — bez linku i cudzysłowów jako nazwa
            String tekst = (link.isEmpty() ? surowy : surowy.replace(link, " "))
                    .replaceAll("[\\s\"„”“]+", " ").trim();
            // Text is capped at 500 characters before it is URL-encoded into the route.
            if (tekst.length() > 500) tekst = tekst.substring(0, 500);
            // A share with neither a link nor text loads nothing. On a cold start onCreate then
            // shows the home page.
            if (link.isEmpty() && tekst.isEmpty()) return false;
            // Skrót udostępniania (Android 10+): id = "lista-<id>" → import od razu do tej listy
            String idSkrotu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? intencja.getStringExtra(Intent.EXTRA_SHORTCUT_ID) : null;
            // "lista-" has six characters, so the shortcut id lista-42 gives &lista=42. Any other
            // id adds no list parameter.
            String idListy = (idSkrotu != null && idSkrotu.matches("lista-\\d+"))
                    ? "&lista=" + idSkrotu.substring(6) : "";
            // Both values are URL-encoded, so spaces or & in shared text cannot break the hash
            // route. The link parameter is always sent, even when empty.
            web.loadUrl(ADRES + "#/udostepnij?link=" + Uri.encode(link)
                    + (tekst.isEmpty() ? "" : "&tekst=" + Uri.encode(tekst))
                    + idListy);
            return true;
        }

        // Dynamiczne skróty przekazują fensario://lista?id=N → ekran listy
        Uri u = intencja.getData();
        if (u != null && "fensario".equals(u.getScheme()) && "lista".equals(u.getHost())) {
            String id = u.getQueryParameter("id");
            if (id != null && id.matches("\\d+")) {
                web.loadUrl(ADRES + "#/lista/" + id);
                return true;
            }
            // A lista URI without a numeric id is consumed here and does not fall through to the
            // login check.
            return false;
        }

        // Powrót z logowania zewnętrznego: kod jednorazowy + zapamiętany weryfikator → sesja w WebView
        if (u != null && "fensario".equals(u.getScheme()) && "zalogowano".equals(u.getHost())) {
            String kod = u.getQueryParameter("kod");
            String weryfikator = prefs().getString("weryfikator", "");
            // The verifier is removed before the code is checked. A second return with the same
            // code finds it empty and loads nothing.
            prefs().edit().remove("weryfikator").apply();
            // Both parts are needed. The server exchanges the one-time code and verifier at this
            // endpoint inside the WebView, so the resulting session cookie lands in the WebView
            // cookie store.
            if (kod != null && !weryfikator.isEmpty()) {
                web.loadUrl(ADRES + "api/aplikacja/wejdz?kod=" + Uri.encode(kod)
                        + "&v=" + Uri.encode(weryfikator));
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("fensario", MODE_PRIVATE);
    }

    /** PKCE: wyznacza challenge, zapamiętuje weryfikator i otwiera stronę logowania
     *  w domyślnej przeglądarce. */
    private void zalogujZewnetrznie() {
        try {
            // 32 random bytes encode as 43 URL-safe Base64 characters without padding or line
            // breaks.
            byte[] weryfikatorBajt = new byte[32];
            new SecureRandom().nextBytes(weryfikatorBajt);
            String weryfikator = Base64.encodeToString(weryfikatorBajt,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The challenge is the SHA-256 of the verifier's ASCII text, encoded the same way, so
            // it is also 43 characters. Only the challenge leaves the device at this step.
            String challenge = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256")
                            .digest(weryfikator.getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs().edit().putString("weryfikator", weryfikator).apply();
            otworz(Uri.parse(ADRES + "#/aplikacja?c=" + challenge));
        } catch (Exception e) {
            Toast.makeText(this, "Nie udało się otworzyć logowania", Toast.LENGTH_SHORT).show();
        }
    }

    private void otworz(Uri adres) {
        try {
            // CATEGORY_BROWSABLE limits the handler to apps that accept links. With no such app
            // the failure is ignored and the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, adres)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {}
    }

    @Override
    protected void onActivityResult(int kod, int wynik, Intent dane) {
        // Any result, including a cancel, is passed through parseResult and then cleared, so each
        // chooser callback is answered once.
        if (kod == WYBOR_PLIKU && wyborPliku != null) {
            wyborPliku.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(wynik, dane));
            wyborPliku = null;
        } else {
            super.onActivityResult(kod, wynik, dane);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are also flushed here, not only in onPageFinished, so a session set since the
        // last page load survives the app being closed.
        CookieManager.getInstance().flush();
    }

    /** Mostek wywoływany ze strony (JS): natywny „drukuj" i skróty systemu. */
    final class Most {
        @JavascriptInterface
        public void drukuj() {
            // Bridge methods are called off the UI thread, while the WebView and the print call
            // need it, so the work is posted there.
            runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                String nazwa = web.getTitle() == null ? "FENSARIO" : web.getTitle();
                pm.print(nazwa, web.createPrintDocumentAdapter(nazwa), new PrintAttributes.Builder().build());
            });
        }

        /** Listy jako dynamiczne skróty na ikonie aplikacji (do 4), przekazane ze strony jako JSON. */
        @JavascriptInterface
        public void skroty(String listaJson) {
            // String.valueOf turns a null URL into the text "null", which parses with no host, so
            // the host check then rejects it.
            runOnUiThread(() -> {
                // Skróty może ustawiać tylko strona z naszej domeny
                if (!HOST.equals(Uri.parse(String.valueOf(web.getUrl())).getHost())) return;
                try {
                    ShortcutManager sm = getSystemService(ShortcutManager.class);
                    if (sm == null) return;
                    JSONArray lista = new JSONArray(listaJson);
                    List<ShortcutInfo> skroty = new ArrayList<>();
                    // At most 4, and never more than the system allows: 10 lists with a system
                    // limit of 5 give 4 shortcuts, ranked 0 to 3 in page order.
                    int limit = Math.min(lista.length(), Math.min(4, sm.getMaxShortcutCountPerActivity()));
                    for (int i = 0; i < limit; i++) {
                        JSONObject item = lista.getJSONObject(i);
                        // An entry without a numeric id throws, and the catch below then drops the
                        // whole update, so earlier shortcuts stay as they were.
                        long id = item.getLong("id");
                        String nazwa = item.optString("t", "Lista").trim();
                        if (nazwa.isEmpty()) nazwa = "Lista";
                        // The lista-<id> shortcut id is the form obsluzIntencje parses from
                        // EXTRA_SHORTCUT_ID. Labels are cut to 23+… and 59+… characters, so a
                        // 30-character name gets a 24-character short label and an unchanged long
                        // label.
                        ShortcutInfo.Builder b = new ShortcutInfo.Builder(MainActivity.this, "lista-" + id)
                                .setShortLabel(nazwa.length() > 24 ? nazwa.substring(0, 23) + "…" : nazwa)
                                .setLongLabel(nazwa.length() > 60 ? nazwa.substring(0, 59) + "…" : nazwa)
                                .setIcon(Icon.createWithResource(MainActivity.this, R.mipmap.ic_launcher))
                                .setIntent(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("fensario://lista?id=" + id),
                                        MainActivity.this, MainActivity.class))
                                .setCategories(Collections.singleton("pl.fensario.app.LISTA"))
                                .setRank(i);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setLongLived(true);
                        skroty.add(b.build());
                    }
                    // Replaces the whole dynamic set, so lists no longer sent by the page lose
                    // their shortcuts.
                    sm.setDynamicShortcuts(skroty);
                } catch (Exception ignored) {} // błędne dane skrótów nie mogą wywalić aplikacji
            });
        }
    }
}
