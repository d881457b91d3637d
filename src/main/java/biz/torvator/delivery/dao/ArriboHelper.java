/*
 * Owns the arribo.db schema: one table of five nullable text columns. Any version change drops the
 * table and recreates it, so stored arrivals are not carried over.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArriboHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "arribo";
	
	public static final String COLUMN_COD_USUARIO = "codUsuario";
	public static final String COLUMN_CARGA = "carga";
	public static final String COLUMN_FECHA = "fecha";
	public static final String COLUMN_LATITUD = "latitud";
	public static final String COLUMN_LONGITUD = "longitud";
	
	

	private static final String DATABASE_NAME = "arribo.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade when an older database file is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 2;
	

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not EXISTS  "
			+ TABLE_NAME + "(" 
			+ COLUMN_COD_USUARIO + " text " + " null, "
			+ COLUMN_CARGA + " text " + " null,"
			+ COLUMN_FECHA + " text " + " null,"
			+ COLUMN_LATITUD + " text " + " null,"
			+ COLUMN_LONGITUD + " text " + " null"
			+ ")";

	/**
	 * Five placeholders, bound in the same column order as listed.
	 */
	protected static final String PREPARED_INSERT = "INSERT INTO " + TABLE_NAME + " ("
			+ COLUMN_COD_USUARIO + ", " + COLUMN_CARGA + ", " + COLUMN_FECHA + ", "
			+ COLUMN_LATITUD + ", " + COLUMN_LONGITUD + ") VALUES(?, ?, ?, ?, ?)";


	public ArriboHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// ArriboDataSource also calls this to empty the table; rows are dropped, not migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		onCreate(db);
	}
	
	

}
