/*
 * Stores arrival records in the local arribo table and returns them as beans. open must be called
 * first, because it sets the database handle. guardarArribo inserts one row and getArribos reads
 * them all. borrarArribos deletes the given records and, once the table is empty, drops and
 * recreates it through the helper.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ArriboDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ArriboHelper dbHelper;
	/**
	 * Order must match the indexes read in cursorToArribo: 0 user code, 1 load, 2 date, 3
	 * latitude, 4 longitude.
	 */
	private String[] allColumns = { ArriboHelper.COLUMN_COD_USUARIO, ArriboHelper.COLUMN_CARGA,
			ArriboHelper.COLUMN_FECHA,ArriboHelper.COLUMN_LATITUD,ArriboHelper.COLUMN_LONGITUD};

	public ArriboDataSource(Context context) {
		dbHelper = new ArriboHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns every stored arrival in the order the table yields them; an empty table gives an
	 * empty list, since moveToFirst then leaves the cursor after the last row.
	 */
	public ArrayList<ArriboBean> getArribos() {
		ArrayList<ArriboBean> entregas = new ArrayList<ArriboBean>();

		Cursor cursor = database.query(ArriboHelper.TABLE_NAME,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ArriboBean entrega = cursorToArribo(cursor);
			entregas.add(entrega);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entregas;
	}
	
	public void guardarArribo(ArriboBean arribo) {
		ContentValues values = new ContentValues();
		values.put(ArriboHelper.COLUMN_COD_USUARIO, arribo.codUsuario);
		values.put(ArriboHelper.COLUMN_CARGA, arribo.carga);
		values.put(ArriboHelper.COLUMN_FECHA, arribo.fecha);
		values.put(ArriboHelper.COLUMN_LATITUD, arribo.latitud);
		values.put(ArriboHelper.COLUMN_LONGITUD, arribo.longitud);
		// The row id returned by insert, or -1 on failure, is not passed back to the caller.
		database.insert(ArriboHelper.TABLE_NAME, null,values);
	}

	private void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}
	
	/**
	 * Each record is matched on all five columns. Identical duplicates are therefore all removed
	 * by the first matching delete, and a later identical item finds nothing.
	 */
	public void borrarArribos(ArrayList<ArriboBean> arribos) {
		for (ArriboBean item : arribos) {
			String[] args = new String[] { item.codUsuario,item.carga,
					item.fecha,item.latitud,item.longitud };
			database.delete(
					ArriboHelper.TABLE_NAME,
					"codUsuario=? AND carga=? AND fecha=? AND latitud=? AND longitud=?",
					args);
		}
		
		// When no rows are left, the table is dropped and recreated empty through the helper's
		// onUpgrade.
		int nro = getArribosCount();
		if (nro == 0) borrarTabla();
	}

	private int getArribosCount() {
		int retorno = 0;
		// The table name is written out here and must stay equal to ArriboHelper.TABLE_NAME.
		Cursor cursor = database.rawQuery("select count(*) from arribo", null);   
		cursor.moveToFirst();
		retorno = cursor.getInt(0);
		cursor.close();
		return retorno;
	}
	
	/**
	 * Reads by position, so it assumes the cursor was queried with allColumns.
	 */
	private ArriboBean cursorToArribo(Cursor cursor) {
		ArriboBean retorno = new ArriboBean();
		retorno.codUsuario = cursor.getString(0);
		retorno.carga = cursor.getString(1);
		retorno.fecha = cursor.getString(2);
		retorno.latitud = cursor.getString(3);
		retorno.longitud = cursor.getString(4);
		return retorno;
	}

}
