/*
 * Runs once per process start to set up the application: it records the app edition, applies
 * one-time migrations keyed by a stored version number, prepares the private root directory, date
 * formatters, first-launch preference defaults, ad SDK configuration, notification channels and
 * background audio registration, in that order. It also lazily builds ExoPlayer download support,
 * which is one database provider shared by a SimpleCache in the download directory and a
 * DownloadManager whose index is seeded from legacy action files. Playback data sources read
 * through that same cache. Static getters reach state through getInstance, which casts the
 * inherited singleton field, so they depend on onCreate having already filled the fields they
 * return.
 */
package br.com.weldelin.jornal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import br.com.weldelin.jornal.helpers.TestUtils;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;
import br.com.weldelin.jornal.services.AudioBackgroundManager;

import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.locale.Nix_DateIntervalFormatter;
import com.zalrolin.nix.locale.Nix_LocaleHelper;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.smartadserver.android.library.util.SASConfiguration;

import java.io.File;
import java.io.IOException;

public class JornalApp extends Nix_Application {
    /*** Controle de Versoes do App */
    public static final int VERSAO_LAYOUT_2019      = 30;
    /**
     * Build numbers compared against the stored "app_versao_update_processado" in
     * processarUpgrade; a migration block runs when the stored number is below its constant.
     */
    public static final int VERSAO_LAYOUT_2020      = 36;
    public static final int VERSAO_STREAM_RADIO_2020       = 37;
    public static final int VERSAO_LOCATION_APOS_CONFIG_SINCRONIZADO = 38;

    /**
     * Must be raised to the newest migration constant, otherwise processarUpgrade returns early
     * and the new block never runs; with 38 here, a stored 36 runs only the blocks for below 37
     * and below 38.
     */
    public static final int VERSAO_ATUAL            = VERSAO_LOCATION_APOS_CONFIG_SINCRONIZADO;
    public static final int VERSAO_PRIMEIRA         = 5;
    public static final int VERSAO_NOVA_IDENTIDADE_VISUAL = 15;
    public static final int VERSAO_PAYWALL          = 8;
    public static final int VERSAO_PAYWALL_AJUSTE_IMAGENS_ALERTAS = 12;
    public static final int VERSAO_CARTAO_ASSINANTE = 10; //usado pra fazer reset no last_menu_tentativa_update para forçar baixar o menu
    public static final int VERSAO_CORRECAO_PAYWALL_ZERO = 16;
    public static final int VERSAO_FIREBASE_PUSH_UP = 29;
    public static final int VERSAO_LAYOUT_2019_ICONFIX = 31;
    public static final int VERSAO_LAYOUT_2019_NOTIF_FIX = 32;
    public static final int VERSAO_LAYOUT_2019_FLAG_INSISTENT_FIX = 33;
    public static final int VERSAO_LAYOUT_2019_FIX_SMARTAD = 34;
    public static final int VERSAO_SAS_INTERSTITIAL = 23;
    public static final int VERSAO_NOVO_CARTAO_ASSINANTE = 17;
    public static final int VERSAO_AJUSTE = 7;
    public static final int VERSAO_BUG_MAVEN = 13;
    public static final int VERSAO_BUG_PAYWALL_OK = 11;
    public static final int VERSAO_AJUSTE_CHANNEL_NOTIF = 24;
    public static final int VERSAO_FIX_PESQUISA_ADD_PREMIUM_FCM = 35;
    public static final int VERSAO_AJUSTE_IAB_ERRO = 28;

    /**
     * Names resolved relative to getDownloadDirectory: the cache content folder and the two legacy
     * action files migrated in initDownloadManager.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";

    private File downloadDirectory;
    private Cache downloadCache;
    private DownloadManager downloadManager;
    protected GS_Configs.VersaoAppAtual appAtual;

    /**
     * Protected so a subclass can pick another edition; onCreate calls it first, so getVersaoApp
     * is null before that point.
     */
    protected void initVersao() {
        appAtual = GS_Configs.VersaoAppAtual.NH;
    }
    public static GS_Configs.VersaoAppAtual getVersaoApp() {
        return getInstance().appAtual;
    }

    /**
     * Assigned in onCreate from getDir("gs", MODE_PRIVATE), the internal per-app directory, which
     * Android creates if absent.
     */
    private File rootDir; //DIR PRINCIPAL para o aplicativo
    public static File getRootDir() {
        return getInstance().rootDir;
    }

    // Pega o diretorio padrao de cache da aplicacao
    public static File getGS_CacheDir() {
        // getExternalFilesDir creates the folder when needed and returns null when shared storage
        // is unavailable.
        File ret = getInstance().getExternalFilesDir("gs/cache");
        if (ret == null) { // armazenamento externo indisponivel: usa o diretorio interno
            // The fallback depends on rootDir, so this path only works after onCreate has assigned
            // it.
            ret = new File(getRootDir(), "cache");
            ret.mkdirs();
        }
        return ret;
    }
    /**
     * Set to the app name in configureServices and passed to every HTTP data source factory; it is
     * null until onCreate reaches that step.
     */
    protected String userAgent;
    @Override
    public void onCreate() {
        // The order matters: the edition is set before anything reads it, and upgrades are
        // processed before the first-launch defaults, formatters and services are configured.
        super.onCreate();
        initVersao();
        processarUpgrade();
        rootDir = getInstance().getDir("gs", MODE_PRIVATE);
        GS_Configs.iniciarWsNumberNextSequence();
        configureTimeFormatter();
        configPrimeiroAcesso();
        configureLaunch();
        createNotificationChannel();
        configureServices();

        TestUtils.testWarningCheck();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex is loaded, which
        // on older Android versions would otherwise fail.
        MultiDex.install(this);
    }

    private void configureLaunch() {
        // Uses the site id and ad URL read from GS_Configs, so it runs after the preference
        // defaults are written.
        SASConfiguration.getSharedInstance().configure(this, getSmartAdSiteId(), GS_Configs.getUrlAnuncios());
    }

    private void configPrimeiroAcesso() {
        // The default true means a missing key counts as a first launch; writing false as the last
        // step makes the block run only once, unless a step before it throws.
        if (GS_Configs.getBooleanForKey("primeiro_acesso", true)) {
            // Quiet hours default to an empty 00:00 to 00:00 window with the quiet-hours switch
            // off, while notifications and their sync start enabled.
            GS_Configs.setStringForKey("config_nao_perturbe_das", "00:00");
            GS_Configs.setStringForKey("config_nao_perturbe_ate", "00:00");
            GS_Configs.setBooleanForKey("config_nao_perturbe", false);
            GS_Configs.setBooleanForKey("config_receber_notificacao", true);
            GS_Configs.setBooleanForKey("config_sync_receber_notificacao", true);
            GS_Configs.setBooleanForKey("primeiro_acesso", false);
        }
    }
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ids "channel_noticias" and "channel_radio" are what notifications must
            // be posted with; recreating an existing channel on later launches keeps the
            // importance the user or system already has.
            CharSequence name = getString(R.string.channel_noticias_name);
            String description = getString(R.string.channel_noticias_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("channel_noticias", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            name = getString(R.string.channel_radio_name);
            description = getString(R.string.channel_radio_description);
            // The radio channel is low importance and has its sound cleared, so the playback
            // notification appears without an alert tone.
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel("channel_radio", name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }
    private void configureServices() {
        userAgent = getString(R.string.app_name);
        AudioBackgroundManager.getInstance().register(this);
    }

    public void processarUpgrade() {
        // Each check below is an independent "if", so an old install runs every applicable block
        // in ascending order; for example, a stored 9 skips the block for 8 but runs the blocks
        // for 10, 15, 36, 37 and 38, logging out twice, and then stores 38.
        int vi = GS_Configs.getIntForKey("app_versao_update_processado");
        if (vi >= VERSAO_ATUAL) {
            Nlog.a("=== NÃO PRECISOU PROCESSAR ATUALIZAÇÕES ===");
            return;
        }
        if (vi < VERSAO_PRIMEIRA) {
            // Deletes every app database, retrying each one up to 10 times while deleteDatabase
            // reports failure; a database that still fails after that is left behind.
            for (String dbName : databaseList()) {
                int c = 0;
                boolean done = false;
                do {
                    done = deleteDatabase(dbName);
                    c++;
                } while (c < 10 && !done);
            }
            Nix_FileUtils.deleteFile(getCacheDir(), false);
            Nix_FileUtils.deleteFile(getFilesDir(), false);
            Nix_FileUtils.deleteFile(getExternalCacheDir(), false);
            Nix_FileUtils.deleteFile(getExternalFilesDir(""), false);
            // migrando para proximos updates devem ser adicionados os codigos abaixo
            GS_Configs.deleteOldAppDirName();
        }

        if (vi < VERSAO_PAYWALL) {
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
            GS_LoginManager.getInstance().processLogout(); //Logout obrigatorio!
        }
        if (vi < VERSAO_CARTAO_ASSINANTE) {
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
            GS_LoginManager.getInstance().processLogout(); //Logout obrigatorio!
        }
        if (vi < VERSAO_NOVA_IDENTIDADE_VISUAL) { //nova identidade visual
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
            GS_LoginManager.getInstance().processLogout(); //Logout obrigatorio!
        }
        if (vi < VERSAO_LAYOUT_2020) {
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
            // The welcome screen flag mirrors login state at upgrade time, so logged-in users are
            // not shown it again and everyone else is.
            if (GS_LoginManager.isUsuarioLogado()) {
                GS_Configs.setBooleanForKey("welcome_was_shown", true);
            }
            else {
                GS_Configs.setBooleanForKey("welcome_was_shown", false);
            }
        }
        if (vi < VERSAO_STREAM_RADIO_2020) {
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
        }
        if (vi < VERSAO_LOCATION_APOS_CONFIG_SINCRONIZADO) {
            GS_Configs.setLongForKey("last_menu_tentativa_update", 0); //para fazer menu baixar.
        }

        Nlog.a("=== PROCESSOU UPDATE DE V." + vi + " PARA " + VERSAO_ATUAL + " ===");
        // The marker is written last, so if any migration step throws, nothing is recorded and the
        // whole sequence runs again on the next launch.
        GS_Configs.setIntForKey("app_versao_update_processado", VERSAO_ATUAL);

    }

    public static JornalApp getInstance() {
        // Casts the inherited singleton; calling it before the framework has created this
        // application, or from another Application type, fails.
        return (JornalApp) singleton;
    }
    public String getGATrackerId() { return GS_Configs.getGACodigo(); }


    public void onceOpenExecute() {
        // remove do banco edicoes gravadas como null
        GS_EdicaoDao.getInstance().bugDeleteNullEdicao();
    }

    private void configureTimeFormatter() {
        // Registers the formatter under the name "gs_formatter"; the five past-interval rules are
        // added from the widest interval down to under a minute, as their comments describe.
        Nix_DateIntervalFormatter dnf = Nix_LocaleHelper.getInstance().customFormatterRegister("gs_formatter");
        dnf.addPastFormatter("day_month_year", 1, 0, 0, 0, 7);
        dnf.addPastFormatter("week_hhmm", 1, 0, 0, 24, 0); // antes de uma semana
        dnf.addPastFormatter("hhmm", 1, 0, 0, 1, 0); //hoje
        dnf.addPastFormatter("minute", 1, 0, 1, 0, 0); // antes de 60 minutos
        dnf.addPastFormatter("less_minute", 1, 59, 0, 0, 0); //menos de 59 segundos
    }

    public int getSmartAdSiteId() {
        return GS_Configs.sas_getSiteId();
    }


    @SuppressWarnings("deprecation")
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(userAgent);
    }

    public DataSource.Factory buildDataSourceFactory() {
        // Playback reads through the download cache. Ranges already downloaded come from disk, and
        // everything else goes to the network through a DefaultDataSourceFactory, which also
        // handles local file and asset URIs.
        return buildReadOnlyCacheDataSource(new DefaultDataSourceFactory(this, buildHttpDataSourceFactory()),
                getDownloadCache());
    }

    public RenderersFactory buildRenderersFactory(boolean preferExtensionRenderers) {
        // Because useExtensionRenderers returns false here, the mode is always OFF unless a
        // subclass overrides it; the boolean only picks between PREFER and ON.
        @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode = useExtensionRenderers()
                ? (preferExtensionRenderers ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        return new DefaultRenderersFactory(/* context= */this).setExtensionRendererMode(extensionRendererMode);
    }

    public DownloadManager getDownloadManager() {
        // Lazily creates the manager on first call; both this and the cache share one database
        // provider.
        initDownloadManager();
        return downloadManager;
    }

    protected synchronized Cache getDownloadCache() {
        // Synchronized and created once because SimpleCache locks its folder and rejects a second
        // instance on the same directory. NoOpCacheEvictor means downloaded content is never
        // evicted automatically.
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            // Legacy action files are merged into the index before the manager is built; entries
            // from the tracker file are added as already completed, while those from the plain
            // action file are not.
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */false);
            upgradeActionFile(DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */true);
            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory());
            // The Runnable::run executor makes downloader work run inline on whichever thread the
            // downloader uses, instead of on a separate pool.
            downloadManager = new DownloadManager(/* context= */this, downloadIndex, new DefaultDownloaderFactory(cacheDataSourceFactory, Runnable::run));
        }
    }

    private void upgradeActionFile(String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
        try {
            // The file is deleted after migration, and on failure too because deleteOnFailure is
            // true; an IOException is only logged, so the manager is still created.
            ActionFileUpgradeUtil.upgradeAndDelete(new File(getDownloadDirectory(), fileName), /* downloadIdProvider= */null, downloadIndex,
                    /* deleteOnFailure= */true, addNewDownloadsAsCompleted);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Failed to upgrade action file: " + fileName, e);
        }
    }

    private DatabaseProvider getDatabaseProvider() {
        // This getter is not synchronized itself, but it is only called from the synchronized
        // getDownloadCache and initDownloadManager, so a single provider is created.
        return databaseProvider == null ? databaseProvider = new ExoDatabaseProvider(this) : databaseProvider;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // Prefers app-specific external storage and falls back to internal files when that
            // returns null; the choice is cached for the process lifetime.
            downloadDirectory = getExternalFilesDir(/* type= */null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
        }
        return downloadDirectory;
    }

    protected static CacheDataSourceFactory buildReadOnlyCacheDataSource(DataSource.Factory upstreamFactory, Cache cache) {
        // The null write-sink factory makes the cache read-only during playback, so streaming
        // never adds data to the download cache. FLAG_IGNORE_CACHE_ON_ERROR switches to the
        // upstream source when a cache read fails.
        return new CacheDataSourceFactory(cache, upstreamFactory, new FileDataSource.Factory(), null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }

    public boolean useExtensionRenderers() {
        return false;
    }

    /**
     * Lazily created by getDatabaseProvider and shared by the download index and the SimpleCache.
     */
    private DatabaseProvider databaseProvider;

}
