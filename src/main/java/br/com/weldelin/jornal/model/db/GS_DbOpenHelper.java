/*
 * Opens the local SQLite database gs.db through ORMLite and migrates its schema between versions.
 * getInstance keeps one helper built on the JornalApp context, and getCon hands out its connection
 * source. dropDatabase deletes the file and clears that helper, so the next getInstance opens a
 * new one. initializeClasses gives the base helper the five entity classes, and onUpgrade adds the
 * tables and columns that each later version introduced.
 */
package br.com.weldelin.jornal.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.entity.GS_CacheEntity;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaElementoEntity;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.db.ormlite.NixOL_SimpleOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;

public class GS_DbOpenHelper extends NixOL_SimpleOpenHelper {

    public static final String DATABASE_NAME = "gs.db";
    /**
     * Must move together with a new VERSAO_ constant and its block in onUpgrade; it is read when
     * the helper is constructed.
     */
    public static int DATABASE_VERSION = 6;

    // NAO TIVE VERSAO
    public static final int VERSAO_INICIAL = 1;
    // WS NOVOS
    public static final int VERSAO_WS_NOVOS = 2;
    // TEMPLATES COM 2019
    public static final int VERSAO_TEMPLATES_2019 = 3;
    public static final int VERSAO_TEMPLATES_2019_V2 = 4;
    // MENU FEED COM PAYWALL
    public static final int VERSAO_TEMPLATES_PW_PREMIUM = 5;

    public static final int VERSAO_ICON_URL = 6;

    /**
     * When the delete fails it returns false and the current helper is kept.
     */
    public static boolean dropDatabase(){
        if(JornalApp.getInstance().deleteDatabase(DATABASE_NAME)){
            singleton = null;
            return true;
        }
        return false;
    }

    private static GS_DbOpenHelper singleton = null;
    /**
     * Created on the first call and reused until dropDatabase clears it.
     */
    public static GS_DbOpenHelper getInstance()
    {
        if(singleton == null)
        {
            singleton = new GS_DbOpenHelper(JornalApp.getInstance());
        }
        return singleton;
    }

    public static ConnectionSource getCon()
    {
        return getInstance().getConnectionSource();
    }

    public GS_DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void initializeClasses(ArrayList<Class<?>> array) {
        array.add(GS_CacheEntity.class);
        array.add(GS_MenuFeedEntity.class);
        array.add(GS_EdicaoEntity.class);
        array.add(GS_PaginaEdicaoEntity.class);
        array.add(GS_PaginaElementoEntity.class);


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        logOnUpgrade(sqLiteDatabase,connectionSource,oldVersion,newVersion);

        try {
            // Version 1 had no menu_feed or pagina_elemento tables, so they are created here
            // before pagina_edicao gets its page size columns.
            if (oldVersion < VERSAO_WS_NOVOS) {
                TableUtils.createTable(connectionSource, GS_MenuFeedEntity.class);
                TableUtils.createTable(connectionSource, GS_PaginaElementoEntity.class);

                // The DAO is only used to run raw SQL on its table.
                GS_PaginaEdicaoDao paginaEdicaoDao = (GS_PaginaEdicaoDao) DaoManager.createDao(connectionSource, GS_PaginaEdicaoEntity.class);
                paginaEdicaoDao.executeRaw("ALTER TABLE `pagina_edicao` ADD COLUMN page_width FLOAT;");
                paginaEdicaoDao.executeRaw("ALTER TABLE `pagina_edicao` ADD COLUMN page_height FLOAT;");
            }

            if (oldVersion < VERSAO_TEMPLATES_2019) {
                GS_MenuFeedDao menuFeedDao = (GS_MenuFeedDao) DaoManager.createDao(connectionSource, GS_MenuFeedEntity.class);
                menuFeedDao.executeRaw("ALTER TABLE `menu_feed` ADD COLUMN autor TEXT;");
            }

            if (oldVersion < VERSAO_TEMPLATES_2019_V2) {
                GS_MenuFeedDao menuFeedDao = (GS_MenuFeedDao) DaoManager.createDao(connectionSource, GS_MenuFeedEntity.class);
                menuFeedDao.executeRaw("ALTER TABLE `menu_feed` ADD COLUMN cor_autor TEXT;");
            }

            if (oldVersion < VERSAO_TEMPLATES_PW_PREMIUM) {
                GS_MenuFeedDao menuFeedDao = (GS_MenuFeedDao) DaoManager.createDao(connectionSource, GS_MenuFeedEntity.class);
                menuFeedDao.executeRaw("ALTER TABLE `menu_feed` ADD COLUMN pw_controlar INTEGER;");
                menuFeedDao.executeRaw("ALTER TABLE `menu_feed` ADD COLUMN pw_premium INTEGER;");
            }

            // A new version's step goes after this block with a higher constant, which keeps the
            // steps in ascending order.
            if (oldVersion < VERSAO_ICON_URL) {
                GS_MenuFeedDao menuFeedDao = (GS_MenuFeedDao) DaoManager.createDao(connectionSource, GS_MenuFeedEntity.class);
                menuFeedDao.executeRaw("ALTER TABLE `menu_feed` ADD COLUMN icon_url TEXT;");
            }

        }catch (Exception ex)
            {
                // All steps share one try, so an exception in any step is logged, the steps after
                // it are skipped and onUpgrade still returns normally.
                Nlog.ex("Exception no DB Upgrade",ex);
            }
    }
}
