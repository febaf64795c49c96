/*
 * Application subclass that sets up shared state when the process starts and offers file and
 * version helpers. In onCreate it stores the instance in a static field, creates the layout
 * defaults, hands the context to Nix_Configs, deletes cached images older than 30 days and creates
 * the exposed public folder, in that order. Static helpers such as getVersionName go through
 * getInstance, so they work only after onCreate. Files meant for sharing go under files/nix/public
 * and are turned into content URIs through a FileProvider, while temporary images live in a cache
 * folder.
 */
package com.zalrolin.nix;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.zalrolin.nix.view.Nix_LayoutStandards;

import java.io.File;

@SuppressWarnings("unused")
public class Nix_Application extends Application
{
    /**
     * Set in onCreate and null before then, so every getInstance caller must run after the
     * application has started.
     */
    protected static Nix_Application singleton;
    protected Nix_LayoutStandards layoutStandards;

    public static Nix_Application getInstance()
    {
        return singleton;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        singleton = this;

        layoutStandards = new Nix_LayoutStandards();

        // Nix_Configs gets this application as its context, which is the context that the toast
        // and tag helpers read.
        Nix_Configs.setContext(this);

        cache_imageClearOnStart();

        configureDefaultDirs();
    }

    /**
     * Diretórios padrões
     */

    private void configureDefaultDirs()
    {
        File dir_public = nix_getExposedPublicDir();

        // When missing, mkdirs also creates the parent nix folder.
        if (!dir_public.exists())
            dir_public.mkdirs();
    }

    /**
     * Informações da versão do app
     */

    @Deprecated
    public File getExternalPublicFileForApp()
    {
        // A folder named after the package at the root of external storage, created on every call
        // if needed.
        File dir = new File(Environment.getExternalStorageDirectory(), getPackageName());
        dir.mkdirs();
        return dir;
    }

    @Deprecated
    public File getExternalPublicFileForApp(String strgName)
    {
        return new File(getExternalPublicFileForApp(), strgName);
    }

    public static String getVersionName()
    {
        try {
            return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returned in place of a version when the package lookup fails.
            return "---";
        }
    }

    public static int getVersionCode()
    {
        try {
            PackageManager pm = getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getInstance().getPackageName(), 0);

            // From API 28 the long version code is read and cast to int, which keeps only its low
            // 32 bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return (int) pi.getLongVersionCode();
            else
                return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppInstallerPackageName()
    {
        return getInstance().getPackageManager().getInstallerPackageName(getInstance().getPackageName());
    }

    public static boolean isInstalledFromStoreApp()
    {
        // True when the package manager reports an installer package name that is not empty.
        return !Nix_Utils.stringIsEmpty(getAppInstallerPackageName());
    }

    /**
     * Pastas sendo usadas para salvar arquivos
     */

    @Deprecated
    public File nixTmpExternalPublicDirectory()
    {
        File dir = getExternalPublicFileForApp("nix_tmp");
        dir.mkdirs();
        return dir;
    }

    @Deprecated
    public File nixTmpExternalPublicFile(String strgName)
    {
        return new File(nixTmpExternalPublicDirectory(), strgName);
    }

    @Deprecated
    public boolean nixTpmExternalPublicDeleteDir()
    {
        return Nix_FileUtils.deleteFile(nixTmpExternalPublicDirectory(), true);
    }

    // Diretórios públicos

    public File nix_getExposedPublicDir()
    {
        // Lives in private app storage, so it is shared through nix_getExposedFileUri rather than
        // by path.
        return new File(new File(getFilesDir(), "nix"), "public");
    }

    public File nix_getExposedPublicFile(String filename)
    {
        return new File(nix_getExposedPublicDir(), filename);
    }

    /**
     * Obtendo o link publico para um arquivo.
     * Usando o context provider do próprio Android
     * é possivel criar um link publico para um arquivo interno da aplicação.
     */
    public Uri nix_getExposedFileUri(File file)
    {
        // The authority is the package name plus .provider. The manifest must declare a
        // FileProvider with that authority whose paths cover the file, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    /**
     * Imagens (temp)
     */
    public void cache_imageClearOnStart()
    {
        cache_imageClearOld30Days();
    }

    public File cache_getImageDir()
    {
        return cache_getImageDir(true);
    }

    public File cache_getImageDir(boolean make_dirs)
    {
        // Sits under the app cache directory, which the system may also clear.
        File dir = new File(getCacheDir(), "nix_image_tmp");

        if (make_dirs)
            dir.mkdirs();

        return dir;
    }

    public File cache_newImageFile(String filename)
    {
        return new File(cache_getImageDir(), filename);
    }

    public void cache_imageClearAll()
    {
        // A limit of 0 deletes every file whose modification time is earlier than now, which in
        // practice is all of them.
        cache_imageClearOld(0);
    }

    public void cache_imageClearOld30Days()
    {
        // 30 days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, beyond int range,
        // which is why long literals are used.
        cache_imageClearOld(30l * 24l * 60l * 60l * 1000l); // 30dias
    }

    public void cache_imageClearOld(long millisecondsLimit)
    {
        // Looks up the folder without creating it, so a missing folder means there is nothing to
        // delete.
        File dir = cache_getImageDir(false);

        if (dir.exists() && dir.isDirectory()) {

            File[] files = dir.listFiles();
            long currentMillis = System.currentTimeMillis();

            for (File file : files) {
                if (file.exists()) {
                    // Age is now minus the last modified time. For example, a file changed 31 days
                    // ago is 2,678,400,000 ms old, above the 30-day limit, and is deleted; one
                    // changed 29 days ago stays.
                    long fileAge = currentMillis - file.lastModified();
                    if (fileAge > millisecondsLimit) {
                        Nix_FileUtils.deleteFile(file);
                    }
                }
            }
        }
    }

    /**
     * Conveniencias
     */

    public Nix_LayoutStandards getLayoutStandards()
    {
        return layoutStandards;
    }
}
