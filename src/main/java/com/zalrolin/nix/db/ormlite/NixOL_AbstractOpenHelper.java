/*
 * A base open helper for OrmLite that holds no table logic of its own and hands every database
 * event to modules that a subclass registers. The constructor calls initializeModules, where the
 * subclass is expected to call addModule. After that, onCreate, onUpgrade and the public
 * createTables, dropTables and clearTables each walk the module list in the order the modules were
 * added.
 */
package com.zalrolin.nix.db.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrolin.nix.Nlog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.ArrayList;

public abstract class NixOL_AbstractOpenHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * Stays null until the first addModule call, so every loop below checks for null; a module
     * added twice is kept twice and gets called twice.
     */
    private ArrayList<NixOL_AbstractOpenHelperModule> modules;

    public void addModule( NixOL_AbstractOpenHelperModule module )
    {
        if ( modules == null )
            modules = new ArrayList<>();

        modules.add( module );
    }//addModule

    /**
     * Runs inside the constructor, before any subclass field initializers, so an override should
     * only build modules and pass them to addModule, not read its own instance fields.
     */
    protected abstract void initializeModules();

    /**
     * Methods
     */
    public NixOL_AbstractOpenHelper(Context context, String databaseName, int databaseVersion )
    {
        // The null argument means no custom cursor factory is supplied.
        super(context, databaseName, null, databaseVersion);

        initializeModules();

        Nlog.a( "== Create OpenHelper: "+databaseName+" v"+databaseVersion );
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        Nlog.a( "== Create database: "+database.getPath()+" ==" );
        // First creation reuses createTables, so a module's createTablesModule serves both new
        // databases and manual calls.
        createTables(database, connectionSource);
    }//end onCreate

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        Nlog.a( "== Updating database from "+oldVersion+" => "+newVersion+" - "+database.getPath()+" ==" );
        // Nothing is dropped or rebuilt here; each module gets both version numbers, such as 2 and
        // 3, and does its own migration, and with no modules an upgrade does nothing.
        if ( modules != null )
        {
            for( NixOL_AbstractOpenHelperModule module : modules )
                module.onUpgradeModule(database, connectionSource, oldVersion, newVersion);
        }
    }//end onUpgrade

    public void createTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        if ( modules != null )
        {
            for( NixOL_AbstractOpenHelperModule module : modules )
                module.createTablesModule(database, connectionSource);
        }
    }//end createTables

    /**
     * Modules are walked in the same order as creation, not reversed.
     */
    public void dropTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        if ( modules != null )
        {
            for( NixOL_AbstractOpenHelperModule module : modules )
                module.dropTablesModule(database, connectionSource);
        }
    }//end dropTables

    public void clearTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        if ( modules != null )
        {
            for( NixOL_AbstractOpenHelperModule module : modules )
                module.clearTablesModule(database, connectionSource);
        }
    }//end clearTables

    public interface NixOL_AbstractOpenHelperModule
    {
        void onUpgradeModule(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);
        void createTablesModule(SQLiteDatabase database, ConnectionSource connectionSource);
        void dropTablesModule(SQLiteDatabase database, ConnectionSource connectionSource);
        void clearTablesModule(SQLiteDatabase database, ConnectionSource connectionSource);
    }

}//end NixOL_AbstractOpenHelper
