/*
 * A base open helper for OrmLite that creates, drops or clears one table per entity class in a
 * list the subclass fills. The constructor calls initializeClasses, and each table method then
 * goes through that list in order, creating, dropping or clearing one table per class. Upgrades
 * are left to the subclass, which can call logOnUpgrade to log the version change.
 */
package com.zalrolin.nix.db.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrolin.nix.Nlog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class NixOL_SimpleOpenHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * Variables
     */
    protected ArrayList<Class<?>> classes = new ArrayList<>();


    /**
     * Methods
     */
    public NixOL_SimpleOpenHelper(Context context, String databaseName, int databaseVersion ) {
        super(context, databaseName, null, databaseVersion);

        // The classes list already exists here, because this class's field initializers run right
        // after super() returns, but subclass fields are not yet set.
        initializeClasses(classes);

        Nlog.a( "== DB: Create OpenHelper: "+databaseName+ " v:"+databaseVersion );
    }

    /**
     * The order of added classes is the order tables are created, dropped and cleared.
     */
    public abstract void initializeClasses(ArrayList<Class<?>> classes);

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        Nlog.a( "== DB: Create Database: "+database.getPath()+" ==" );
        createTables(database, connectionSource);
    }//end onCreate

    protected void logOnUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        Nlog.a( "== DB: Updating database from "+oldVersion+" => "+newVersion+" - "+database.getPath()+" ==" );
    }

    /**
     * No default upgrade is given, so each subclass must decide how to move between versions.
     */
    @Override
    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);


    public void createTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        for( Class<?> clazz : classes )
        {
            // A failure is logged and thrown, so a first creation fails whole and is not taken as
            // done at this version; the next open tries again.
            try {
                TableUtils.createTable(connectionSource, clazz);
            } catch (SQLException e) {

                Nlog.ex( "== createTable exception ", e );
                throw new android.database.SQLException("createTable", e);
            }
        }
    }//end createTables

    public void dropTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        for( Class<?> clazz : classes )
        {
            try {
                // Passing true makes dropTable ignore errors such as a missing table; any
                // SQLException still thrown is only logged, and the loop goes on to the next
                // class.
                TableUtils.dropTable(connectionSource, clazz, true);
            } catch (SQLException e) {

                Nlog.ex( "== dropTable exception ", e );
            }
        }
    }//end dropTables

    public void clearTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        for( Class<?> clazz : classes )
        {
            try {
                // Rows are removed but the table stays; a failure is logged and skipped, so some
                // tables can end up cleared while others are not.
                TableUtils.clearTable(connectionSource, clazz );
            } catch (SQLException e) {

                Nlog.ex( "== clearTables exception ", e );
            }
        }
    }//end clearTables

}//end NixOL_SimpleOpenHelper
