/*
 * Tests MainActivity under Robolectric by starting it with the same intents Android would send,
 * then calling its WebView callbacks, bridge methods and lifecycle steps directly. Each test then
 * reads the outcome back from shadows: the last loaded URL, the next started activity, the stored
 * preferences, the dynamic shortcuts, and the download and print requests. The three nested
 * shadows stand in for the file chooser, printing and the cookie store. Their counters are static,
 * so czysc resets them before every test.
 */
package pl.fensario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Insets;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Each job of ../shared/JOBS.md started as Android starts it; the WebView's callbacks are called
 *  as the WebView would call them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Druk.class, MainActivityTest.WynikWyboru.class,
        MainActivityTest.Ciasteczka.class})
public class MainActivityTest {

    // Every expected URL is built from this base, so the assertions keep working whatever value
    // MainActivity gives it.
    static final String ADRES = MainActivity.ADRES;

    // The controller is kept so that tests can deliver later intents with newIntent and pause the
    // activity after setup.
    private ActivityController<MainActivity> kontroler;
    private MainActivity aktywnosc;
    private WebView web;

    @Before
    public void czysc() {
        // The shadow fields are static and outlive a single test, so they are cleared here;
        // otherwise a flush counted in one test would shift the expected counts of
        // cookiesAreSavedWhenAPageFinishesAndOnPause.
        Druk.nazwa = null;
        Ciasteczka.zapisy = 0;
    }

    /** The intent, once the manifest is seen to route it to MainActivity. */
    private static Intent trafia(Intent intencja) {
        // Resolving the intent through the package manager checks the manifest's intent filters as
        // well, so a test fails if its intent would never reach MainActivity on a device.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intencja, 0).activityInfo.name);
        return intencja;
    }

    private void start(Intent intencja) {
        // setup() drives the activity through create, start and resume, so the first page has
        // already been requested when this returns.
        kontroler = Robolectric.buildActivity(MainActivity.class, trafia(intencja)).setup();
        aktywnosc = kontroler.get();
        // The WebView is expected as the first child of the activity's root layout.
        web = (WebView) korzen().getChildAt(0);
    }

    private void startZLaunchera() {
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pl.fensario.app"));
    }

    private ViewGroup korzen() {
        // The first child of the content frame is the activity's own root view; it is the view
        // whose padding receives the window insets.
        return (ViewGroup) ((ViewGroup) aktywnosc.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String zaladowany() {
        // Reads the most recent loadUrl target; if a call loads nothing new, this still returns
        // the earlier URL.
        return shadowOf(web).getLastLoadedUrl();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fensario", 0);
    }

    private MainActivity.Most most() {
        return (MainActivity.Most) shadowOf(web).getJavascriptInterface("FensarioAndroid");
    }

    private Intent otwarty() {
        // Takes and removes the next started activity, so each call checks a different launch; it
        // fails unless that launch is a browsable ACTION_VIEW.
        Intent i = shadowOf(aktywnosc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        return i;
    }

    private static Intent widok(String adres) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(adres));
    }

    private static Intent udostepnij(String tekst) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst);
    }

    private static WebResourceRequest zlecenie(String adres, boolean glowny) {
        // Only the URL and the main-frame flag change between tests; the other answers are fixed
        // values that the tested callbacks are not expected to rely on.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adres); }
            public boolean isForMainFrame() { return glowny; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startPage() {
        startZLaunchera();
        assertEquals(ADRES, zaladowany());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" FENSARIOApp/1.0 (Android)"));
        assertNotNull(most());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The system bars report top 2 and bottom 4, and the keyboard reports bottom 300. The
        // assertions expect top padding 2 and bottom padding 300, so the keyboard's larger bottom
        // inset wins over the bars' 4.
        korzen().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(2, korzen().getPaddingTop());
        assertEquals(300, korzen().getPaddingBottom());
    }

    @Test
    public void linksOnThePanelStayAndOthersGoToTheDefaultApp() {
        startZLaunchera();
        WebViewClient klient = shadowOf(web).getWebViewClient();
        // Returning false leaves an address under the base inside the WebView, and no activity is
        // started for it.
        assertFalse(klient.shouldOverrideUrlLoading(web, zlecenie(ADRES + "lista/1", true)));
        assertNull(shadowOf(aktywnosc).getNextStartedActivity());
        // Each of these addresses is handed to the default app instead, and otwarty checks that
        // its exact string is passed on.
        for (String adres : new String[] {"http://panel.listy.example/", "https://inny.example/",
                "https://a.panel.listy.example/"}) {
            assertTrue(klient.shouldOverrideUrlLoading(web, zlecenie(adres, true)));
            assertEquals(adres, otwarty().getDataString());
        }
    }

    @Test
    public void externalLoginSendsTheChallengeOfTheStoredVerifier() throws Exception {
        startZLaunchera();
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, zlecenie("fensario-app:zaloguj", true)));
        // The stored value has 43 characters. The address sent out must carry the unpadded
        // base64url SHA-256 of its ASCII bytes: 32 digest bytes encode to exactly 43 characters.
        String weryfikator = prefs().getString("weryfikator", "");
        assertEquals(43, weryfikator.length());
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                .getInstance("SHA-256").digest(weryfikator.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(ADRES + "#/aplikacja?c=" + challenge, otwarty().getDataString());
    }

    @Test
    public void returnFromLoginOpensTheSessionOnce() {
        startZLaunchera();
        // The verifier is set directly after start, so this test does not depend on the value
        // generated by an external login.
        prefs().edit().putString("weryfikator", "abc").commit();
        kontroler.newIntent(trafia(widok("fensario://zalogowano?kod=K1")));
        // The code from the return intent and the stored verifier are joined as kod and v, and the
        // verifier is deleted after this one use.
        assertEquals(ADRES + "api/aplikacja/wejdz?kod=K1&v=abc", zaladowany());
        assertFalse(prefs().contains("weryfikator"));
    }

    @Test
    public void returnFromLoginWithoutCodeOnlyDropsTheVerifier() {
        prefs().edit().putString("weryfikator", "abc").commit();
        // With no kod parameter, the plain start page loads, but the verifier is still removed.
        start(widok("fensario://zalogowano"));
        assertEquals(ADRES, zaladowany());
        assertFalse(prefs().contains("weryfikator"));
    }

    @Test
    public void shareThroughAListShortcut() {
        start(udostepnij("Zobacz „to” https://x.example/a b")
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "lista-5"));
        // The URL is pulled out of the shared text and encoded as link. The curly quotes are
        // dropped and the remaining words are joined with single spaces ("Zobacz to b"). The
        // shortcut id "lista-5" adds lista=5.
        assertEquals(ADRES + "#/udostepnij?link=https%3A%2F%2Fx.example%2Fa&tekst=Zobacz%20to%20b"
                + "&lista=5", zaladowany());
    }

    @Test
    public void shareOfTextOnlyLinkOnlyAndNothing() {
        // Text that is only whitespace gives neither link nor tekst, so the plain start page
        // loads.
        start(udostepnij(" "));
        assertEquals(ADRES, zaladowany());
        kontroler.newIntent(udostepnij("Ala ma kota"));
        assertEquals(ADRES + "#/udostepnij?link=&tekst=Ala%20ma%20kota", zaladowany());
        // A shortcut id without the lista- prefix adds no lista parameter, and a link with no
        // other text omits tekst.
        kontroler.newIntent(udostepnij("https://x.example/a").putExtra(Intent.EXTRA_SHORTCUT_ID, "inny"));
        assertEquals(ADRES + "#/udostepnij?link=https%3A%2F%2Fx.example%2Fa", zaladowany());
    }

    @Test
    public void listShortcutOpensTheList() {
        start(widok("fensario://lista?id=12"));
        assertEquals(ADRES + "#/lista/12", zaladowany());
        kontroler.newIntent(widok("fensario://lista?id=12a"));
        // The id "12a" is not accepted, and the last loaded URL stays at the list page from the
        // first intent.
        assertEquals(ADRES + "#/lista/12", zaladowany());
    }

    @Test
    public void pageSetsUpToFourListShortcuts() {
        startZLaunchera();
        // Five entries are given. Entry 2 has a 70-character title, and entries 3 to 5 have no
        // title.
        most().skroty("[{\"id\":1,\"t\":\"Zakupy\"},{\"id\":2,\"t\":\"" + "x".repeat(70)
                + "\"},{\"id\":3},{\"id\":4},{\"id\":5}]");
        List<ShortcutInfo> skroty = new ArrayList<>(
                aktywnosc.getSystemService(ShortcutManager.class).getDynamicShortcuts());
        // Shortcuts are sorted by rank because the manager's list order is not relied on; rank 0
        // must then be the page's first entry.
        skroty.sort(Comparator.comparing(ShortcutInfo::getRank));
        assertEquals(4, skroty.size());
        ShortcutInfo pierwszy = skroty.get(0);
        assertEquals("lista-1", pierwszy.getId());
        assertEquals("Zakupy", pierwszy.getShortLabel());
        assertEquals(R.mipmap.ic_launcher, pierwszy.getIcon().getResId());
        assertEquals("fensario://lista?id=1", pierwszy.getIntent().getDataString());
        assertTrue(pierwszy.getCategories().contains("pl.fensario.app.LISTA"));
        // The 70-character title is cut to 23 characters plus an ellipsis for the short label, and
        // to 59 plus an ellipsis for the long label.
        assertEquals("x".repeat(23) + "…", skroty.get(1).getShortLabel());
        assertEquals("x".repeat(59) + "…", skroty.get(1).getLongLabel());
        // An entry without a title falls back to the label "Lista".
        assertEquals("Lista", skroty.get(2).getShortLabel());
    }

    @Test
    public void shortcutsChangeOnlyFromThePanelAndGoodJson() {
        startZLaunchera();
        ShortcutManager sm = aktywnosc.getSystemService(ShortcutManager.class);
        most().skroty("[{\"id\":1}]");
        // Truncated JSON and an entry without an id both leave the shortcut from the first call in
        // place.
        most().skroty("[{\"id\":2");
        most().skroty("[{\"t\":\"bez id\"}]");
        // The bridge call that follows is ignored while the WebView shows another site, so the
        // empty list does not clear lista-1.
        web.loadUrl("https://inny.example/");
        most().skroty("[]");
        assertEquals("lista-1", sm.getDynamicShortcuts().get(0).getId());
        web.loadUrl(ADRES);
        most().skroty("[]");
        assertTrue(sm.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void windowPrintPrintsThePage() {
        startZLaunchera();
        // After each page, the activity injects script that routes window.print to the bridge's
        // drukuj.
        shadowOf(web).getWebViewClient().onPageFinished(web, ADRES);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("FensarioAndroid.drukuj()"));
        most().drukuj();
        // The print job is named after the page title, which the Druk shadow records.
        assertEquals(web.getTitle(), Druk.nazwa);
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        startZLaunchera();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> odpowiedzi = new ArrayList<>();
        ValueCallback<Uri[]> wywolanie = odpowiedzi::add;
        assertTrue(chrome.onShowFileChooser(web, wywolanie, new Parametry()));
        ShadowActivity.IntentForResult wybor = shadowOf(aktywnosc).getNextStartedActivityForResult();
        // The chooser is started for result with request code 7, and the result is matched back to
        // the waiting callback.
        assertEquals(7, wybor.requestCode);
        Uri plik = Uri.parse("content://pliki/1");
        shadowOf(aktywnosc).receiveResult(wybor.intent, Activity.RESULT_OK, new Intent().setData(plik));
        assertArrayEquals(new Uri[] {plik}, odpowiedzi.get(0));

        assertTrue(chrome.onShowFileChooser(web, wywolanie, new Parametry()));
        // A cancelled pick still answers the page, with null, so the page is never left waiting.
        shadowOf(aktywnosc).receiveResult(wybor.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, odpowiedzi.size());
        assertNull(odpowiedzi.get(1));

        // From here on, starting an intent that no activity resolves fails. onShowFileChooser must
        // then return false without calling the callback, which is why the count stays at 2.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, wywolanie, new Parametry()));
        assertEquals(2, odpowiedzi.size());
    }

    @Test
    public void downloadGoesToDownloadManagerWithTheSessionOrElseToTheDefaultApp() {
        startZLaunchera();
        // The session cookie is set on the shared manager, so the download request can copy it
        // into a Cookie header.
        CookieManager.getInstance().setCookie(ADRES, "sesja=abc");
        shadowOf(web).getDownloadListener().onDownloadStart(ADRES + "pliki/raport.pdf", "UA/1",
                "attachment; filename=raport.pdf", "application/pdf", 10);
        DownloadManager.Request zlecenie = shadowOf(aktywnosc.getSystemService(DownloadManager.class))
                .getRequest(0);
        assertTrue(shadowOf(zlecenie).getRequestHeaders().containsAll(List.of(
                Pair.create("Cookie", "sesja=abc"), Pair.create("User-Agent", "UA/1"))));
        // The file name from the content disposition becomes the target name in the public
        // Download folder.
        assertTrue(shadowOf(zlecenie).getDestination().getPath().endsWith("/Download/raport.pdf"));
        assertEquals("Pobieram plik – znajdziesz go w Pobranych", ShadowToast.getTextOfLatestToast());

        // A blob: URL is not handed to DownloadManager; it goes to the default app like an outside
        // link.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + ADRES + "1", "UA/1", "",
                "application/pdf", 10);
        assertEquals("blob:" + ADRES + "1", otwarty().getDataString());
    }

    @Test
    public void onlyAFailedMainDocumentShowsTheOfflinePage() {
        startZLaunchera();
        WebViewClient klient = shadowOf(web).getWebViewClient();
        // A failed image, a request that is not for the main frame, must not replace the page; the
        // error object is null because only the request is read.
        klient.onReceivedError(web, zlecenie(ADRES + "logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        klient.onReceivedError(web, zlecenie(ADRES, true), null);
        // A failed main document is replaced by inline HTML with a retry link pointing at the base
        // address.
        String strona = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(strona.contains("<a href='" + ADRES + "'"));
        assertTrue(strona.contains("Spróbuj ponownie"));
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        startZLaunchera();
        shadowOf(web).setCanGoBack(true);
        aktywnosc.onBackPressed();
        // While history exists, back calls goBack once and leaves the activity open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(aktywnosc.isFinishing());
        shadowOf(web).setCanGoBack(false);
        aktywnosc.onBackPressed();
        assertTrue(aktywnosc.isFinishing());
    }

    @Test
    public void cookiesAreSavedWhenAPageFinishesAndOnPause() {
        startZLaunchera();
        shadowOf(web).getWebViewClient().onPageFinished(web, ADRES);
        // Ciasteczka counts flush calls: one when a page finishes, and one more on pause.
        assertEquals(1, Ciasteczka.zapisy);
        kontroler.pause();
        assertEquals(2, Ciasteczka.zapisy);
    }

    /** The WebView hands in the chooser's parameters; this one asks for any file. */
    static final class Parametry extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * This is the intent the activity starts as the chooser; ACTION_GET_CONTENT with any type
         * resolves under Robolectric until checkActivities is turned on.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** parseResult needs the WebView provider that Robolectric lacks: the chosen file, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WynikWyboru {
        @Implementation
        protected static Uri[] parseResult(int wynik, Intent dane) {
            return wynik == Activity.RESULT_OK && dane != null && dane.getData() != null
                    ? new Uri[] {dane.getData()} : null;
        }
    }

    /** PrintManager.print is a silent no-op under Robolectric: this one records the job's name. */
    @Implements(PrintManager.class)
    public static class Druk {
        /**
         * This is static because the shadow instance is created by Robolectric; it is null until
         * print is called and is reset in czysc.
         */
        static String nazwa;

        @Implementation
        protected PrintJob print(String nazwaZadania, PrintDocumentAdapter adapter, PrintAttributes atr) {
            nazwa = nazwaZadania;
            // No job is returned, since the test only checks the name.
            return null;
        }
    }

    /** Robolectric's cookie store with flush counted. */
    @Implements(CookieManager.class)
    public static class Ciasteczka {
        /**
         * This counts every flush on the shared manager and is reset in czysc.
         */
        static int zapisy;
        /**
         * A single instance serves every getInstance call, so cookies set by a test are the ones
         * the activity reads, and every flush lands in the same counter.
         */
        private static final CookieManager SLOIK = new RoboCookieManager() {
            @Override
            public void flush() {
                zapisy++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return SLOIK;
        }
    }
}
