/*
 * Defines and creates the local SQLite schema that the DAOs share: a contacts table, phone and
 * e-mail tables tied to it by CONTATO_ID, and separate tables for call history, messages and ads.
 * Android calls onConfigure on each connection. It then calls onCreate for a fresh file, or
 * onUpgrade when the stored version is below DATABASE_VERSION. Both paths end in the same six
 * CREATE statements.
 */
package com.privodex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DiscadorSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "discador_inteligente.db.db";
    /**
     * Raising this number is what makes Android call onUpgrade on existing installs. From version
     * 8 onward onUpgrade has no branch, so a later bump leaves the tables as they are unless a new
     * case is added.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * _id here has no AUTOINCREMENT, unlike the phone and e-mail tables, so SQLite may hand out
     * again the id of a deleted last row.
     */
    private static final String CONTATO_IPBX_CREATE_QUERY = "CREATE TABLE CONTATO_IPBX" +
            " (_id INTEGER PRIMARY KEY, " +
            "NOME TEXT NOT NULL," +
            "DETALHE TEXT" +
            ");";

    private static final String TELEFONE_IPBX_CREATE_QUERY = "CREATE TABLE TELEFONE_IPBX" +
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "CONTATO_ID INTEGER NOT NULL, " +
            "NUMERO TEXT NOT NULL, " +
            "TIPO TEXT, " +
            "COD_OPERADORA TEXT, " +
            "DATA_ATUALIZACAO_OPERADORA TEXT, " +
            "FOREIGN KEY(CONTATO_ID) REFERENCES CONTATO_IPBX(_id)" +
            ");";

    private static final String EMAIL_IPBX_CREATE_QUERY = "CREATE TABLE EMAIL_IPBX" +
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "CONTATO_ID INTEGER NOT NULL, " +
            "EMAIL TEXT NOT NULL, " +
            "TIPO TEXT, " +
            "FOREIGN KEY(CONTATO_ID) REFERENCES CONTATO_IPBX(_id)" +
            ");";

    private static final String HISTORICO_CREATE_QUERY = "CREATE TABLE HISTORICO" +
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "NUMERO TEXT NOT NULL, " +
            "DATA TEXT NOT NULL, " +
            "DURACAO INTEGER, " +
            "TIPO_HISTORICO INTEGER NOT NULL, " +
            "TIPO_LIGACAO INTEGER, " +
            "OPERADORA TEXT, " +
            "GRAVACAO TEXT " +
            ");";

    private static final String MENSAGEM_CREATE_QUERY = "CREATE TABLE MENSAGEM" +
            " (_id INTEGER PRIMARY KEY, " +
            "TITULO TEXT NOT NULL, " +
            "CORPO TEXT, " +
            "DATA TEXT NOT NULL, " +
            "VISUALIZADO INTEGER NOT NULL " +
            ");";

    private static final String ADS_CREATE_QUERY = "CREATE TABLE ADS_ADVERTISEMENT" +
            " (_id INTEGER PRIMARY KEY, " +
            "ADS_NAME TEXT NOT NULL, " +
            "ADS_CONTENT TEXT NOT NULL, " +
            "ADS_LINK TEXT NOT NULL, " +
            "ADS_CONTACT_ME INTEGER NOT NULL " +
            ");";

    /**
     * Package-private, so only classes in this package build it, as the DAOs do in
     * getNewInstanceSQLiteOpenHelper.
     */
    DiscadorSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Contacts are created first, then the two tables whose CONTATO_ID points at them.
        db.execSQL(CONTATO_IPBX_CREATE_QUERY);
        db.execSQL(TELEFONE_IPBX_CREATE_QUERY);
        db.execSQL(EMAIL_IPBX_CREATE_QUERY);
        db.execSQL(HISTORICO_CREATE_QUERY);
        db.execSQL(MENSAGEM_CREATE_QUERY);
        db.execSQL(ADS_CREATE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database at version 7 or older is dropped and recreated empty. Stored contacts,
        // history, messages and ads are all lost. Phones and e-mails go before the contacts they
        // point at, since foreign keys are already on here.
        if (oldVersion <= 7) {
            db.execSQL("DROP TABLE IF EXISTS TELEFONE_IPBX");
            db.execSQL("DROP TABLE IF EXISTS EMAIL_IPBX");
            db.execSQL("DROP TABLE IF EXISTS CONTATO_IPBX");
            db.execSQL("DROP TABLE IF EXISTS HISTORICO");
            db.execSQL("DROP TABLE IF EXISTS MENSAGEM");
            db.execSQL("DROP TABLE IF EXISTS ADS_ADVERTISEMENT");
            this.onCreate(db);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Set here rather than in onCreate because SQLite keeps the foreign-key setting per
        // connection, so every connection that opens must switch it on again.
        db.setForeignKeyConstraintsEnabled(true);
    }
}
