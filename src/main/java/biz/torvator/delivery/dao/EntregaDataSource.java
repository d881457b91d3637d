/*
 * Reads and writes delivery orders in a local SQLite table named entrega, through a helper that
 * owns the schema. open must run before any other call, since it sets the database handle. Orders
 * arrive in bulk from a SOAP list, or one at a time from a bean, both through a prepared 42-column
 * INSERT whose values the helper binds. Queries return beans built column by column in allColumns
 * order, and updates key each row by company plus order number. Delivered rows (estado 2) are left
 * out of every getEntregas variant.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class EntregaDataSource {

	// Database fields
	private SQLiteDatabase database;
	private EntregaHelper dbHelper;
	/**
	 * Column order here is the contract for cursorToEntrega: index 0 is compania, 11 is estado, 41
	 * is fecha_posicion. A new column must be appended here, read at the matching index there, and
	 * added to both INSERT statements.
	 */
	private String[] allColumns = { "compania",
			"tipo", "orden",
			"recojo", "otros",
			"nro_pedido", "cliente",
			"direccion", "paquetes",
			"carga", "zona",
			"estado", "estado_enviado",
			"latitud", "longitud",
			"fecha_actualizacion",
			"ruta_fotos",
			"datos_adicionales",
			"motivo_no_entrega",
			"cod_usuario",
			"destino_latitud",
			"destino_longitud",
			"estoy_en_puerta",
			"contacto",
			"chequeo_habilitar",
			"chequeo_obligatorio",
			"biometrica_habilitar",
			"biometrica_obligatorio",
			"seleccion_grupal",
			"resultado_codChequeo",
            "reniec_codigo_transaccion",
            "reniec_dni",
            "reniec_nombres",
            "reniec_apellido1",
            "reniec_apellido2",
            "reniec_dniFechaCaducidad",
            "reniec_restriccion",
            "reniec_fechaHora",
            "reniec_intentos",
            "biometrico_mensaje_error",
            "precision_posicion",
            "fecha_posicion"
	};

	// estado 0 disponible, 1 no entregado->rechazo, 2 entregado->aprobado
	String orderBy = "estado" + " ASC, "
			+ "orden" + " ASC";

	/**
	 * Only builds the helper; no database is opened until open is called.
	 */
	public EntregaDataSource(Context context) {
		dbHelper = new EntregaHelper(context);
	}

	/**
	 * getWritableDatabase may create or upgrade the database on first use, and throws an
	 * SQLException subclass if the file cannot be opened.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes its database; open must be called again before further use.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Reads by position, so it assumes the cursor was queried with allColumns. estado and
	 * estado_enviado are read as ints and the rest as strings, which may be null where the column
	 * is empty.
	 */
	private EntregaBean cursorToEntrega(Cursor cursor) {
		EntregaBean entrega = new EntregaBean();
		entrega.compania = cursor.getString(0);
		entrega.tipo = cursor.getString(1);
		entrega.orden = cursor.getString(2);
		entrega.recojo = cursor.getString(3);
		entrega.otros = cursor.getString(4);
		entrega.nro_pedido = cursor.getString(5);
		entrega.cliente = cursor.getString(6);
		entrega.direccion = cursor.getString(7);
		entrega.paquetes = cursor.getString(8);
		entrega.carga = cursor.getString(9);
		entrega.zona = cursor.getString(10);
		entrega.estado = cursor.getInt(11);
		entrega.estado_envio = cursor.getInt(12);
		entrega.latitud = cursor.getString(13);
		entrega.longitud = cursor.getString(14);
		entrega.fecha_actualizacion = cursor.getString(15);
		entrega.ruta_fotos = cursor.getString(16);
		entrega.datos_adicionales = cursor.getString(17);
		entrega.motivo_no_entrega = cursor.getString(18);
		entrega.cod_usuario = cursor.getString(19);
		entrega.destino_latitud = cursor.getString(20);
		entrega.destino_longitud = cursor.getString(21);
		entrega.estoy_en_puerta = cursor.getString(22);
		entrega.contacto = cursor.getString(23);
		entrega.chequeo_habilitar = cursor.getString(24);
		entrega.chequeo_obligatorio = cursor.getString(25);
		entrega.biometrica_habilitar = cursor.getString(26);
		entrega.biometrica_obligatorio = cursor.getString(27);
		entrega.seleccion_grupal = cursor.getString(28);
		entrega.resultado_codChequeo = cursor.getString(29);
        entrega.reniec_codigo_transaccion = cursor.getString(30);
        entrega.reniec_dni = cursor.getString(31);
        entrega.reniec_nombres = cursor.getString(32);
        entrega.reniec_apellido1 = cursor.getString(33);
        entrega.reniec_apellido2 = cursor.getString(34);
        entrega.reniec_dniFechaCaducidad = cursor.getString(35);
        entrega.reniec_restriccion = cursor.getString(36);
        entrega.reniec_fechaHora = cursor.getString(37);
        entrega.reniec_intentos = cursor.getString(38);
        entrega.biometrico_mensaje_error = cursor.getString(39);
        entrega.precision_posicion = cursor.getString(40);
        entrega.fecha_posicion = cursor.getString(41);
        return entrega;
	}

	/**
	 * Inserts every child of the SOAP list in a single transaction and returns how many were
	 * inserted. If any row fails, endTransaction runs without setTransactionSuccessful. The whole
	 * batch is then rolled back and the exception propagates instead of a count being returned.
	 */
	public int guardarEntregasWS(SoapObject soapEntregas) {
		database.beginTransaction();
		SQLiteStatement stmt = database.compileStatement("INSERT INTO entrega (compania, tipo, orden, recojo, otros, nro_pedido, cliente, direccion, paquetes, carga, zona, estado, estado_enviado, latitud, longitud, fecha_actualizacion, ruta_fotos, datos_adicionales, motivo_no_entrega, cod_usuario, destino_latitud, destino_longitud, estoy_en_puerta, contacto, chequeo_habilitar, chequeo_obligatorio, biometrica_habilitar, biometrica_obligatorio, seleccion_grupal, resultado_codChequeo, reniec_codigo_transaccion, reniec_dni, reniec_nombres, reniec_apellido1, reniec_apellido2, reniec_dniFechaCaducidad, reniec_restriccion, reniec_fechaHora, reniec_intentos, biometrico_mensaje_error, precision_posicion, fecha_posicion) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,  ?,?,?,?)");
		int i = 0;
		try {
			for (i = 0; i < soapEntregas.getPropertyCount(); i++) {
				SoapObject soapEntrega = (SoapObject) soapEntregas.getProperty(i);
				// Clearing first stops a value from the previous row from staying bound if the
				// helper leaves a placeholder unset.
				stmt.clearBindings();
				EntregaHelper.bindStatementSoapValues(stmt, soapEntrega);
				stmt.execute();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			stmt.close();
		}
		// After a full loop, i equals getPropertyCount; for example, 12 children give 12, and an
		// empty list gives 0.
		return i;
	}

	/**
	 * All orders not yet delivered, rejected and pending alike, sorted first by estado and then by
	 * orden.
	 */
	public ArrayList<EntregaBean> getEntregas() {
		ArrayList<EntregaBean> entregas = new ArrayList<>();

		Cursor cursor = database.query("entrega", allColumns,
				"estado" + " != 2", null, null, null,
				orderBy);

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntregaBean entrega = cursorToEntrega(cursor);
			entregas.add(entrega);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entregas;
	}

	/**
	 * Same filter narrowed to one load; the load value is bound as a parameter, not concatenated
	 * into the SQL.
	 */
	public ArrayList<EntregaBean> getEntregas(String carga) {
		ArrayList<EntregaBean> entregas = new ArrayList<EntregaBean>();

		Cursor cursor = database.query("entrega", allColumns,
				"carga" + "=?" + " AND "
						+ "estado" + " != 2",
				new String[] { carga }, null, null, orderBy);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntregaBean entrega = cursorToEntrega(cursor);
			entregas.add(entrega);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entregas;
	}

	/**
	 * Builds one placeholder per zone: for ["A","B","C"] the clause becomes zona in (?,?,?) AND
	 * estado != 2, bound to the three names in list order.
	 */
	public ArrayList<EntregaBean> getEntregas(ArrayList<String> zonas) {
		ArrayList<EntregaBean> entregas = new ArrayList<EntregaBean>();
		String[] zonastring = zonas.toArray(new String[zonas.size()]);

		String SQL = "zona" + " in ("
				+ TextUtils.join(",", Collections.nCopies(zonas.size(), "?"))
				+ ") AND " + "estado" + " != 2";
		Cursor cursor = database.query("entrega", allColumns,
				SQL, zonastring, null, null, orderBy);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntregaBean entrega = cursorToEntrega(cursor);
			entregas.add(entrega);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entregas;
	}

	/**
	 * Distinct zones across all rows, delivered ones included, in whatever order SQLite returns
	 * them; a null zone becomes a null entry.
	 */
	public ArrayList<String> getZonas() {
		ArrayList<String> retorno = new ArrayList<String>();
		Cursor cursor = database.query(true, "entrega",
				new String[] { "zona" }, null, null, null,
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			retorno.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return retorno;
	}

	/**
	 * Distinct load values, with the same scope and ordering as getZonas.
	 */
	public ArrayList<String> getCargas() {
		ArrayList<String> retorno = new ArrayList<String>();
		Cursor cursor = database.query(true, "entrega",
				new String[] { "carga" }, null, null, null,
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			retorno.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return retorno;
	}

	/**
	 * Passes version 1 as both the old and the new version to the helper's onUpgrade, whatever
	 * version is actually stored.
	 */
	public void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}

	/**
	 * Writes the outcome fields back to the row matching compania and nro_pedido and returns the
	 * number of rows changed, which is 0 when no row matches. The identifying, destination and
	 * check-setup columns are left as they were.
	 */
	public int updateEntrega(EntregaBean entrega) {
		ContentValues values = new ContentValues();
		values.put("estado", entrega.estado);
		values.put("latitud", entrega.latitud);
		values.put("longitud", entrega.longitud);
		values.put("fecha_actualizacion",
				entrega.fecha_actualizacion);
		values.put("ruta_fotos", entrega.ruta_fotos);
		// Every local edit marks the row unsent again, whatever its earlier estado_enviado was.
		values.put("estado_enviado", EntregaBean.ESTADO_NO_ENVIADO);
		values.put("datos_adicionales",
				entrega.datos_adicionales);
		values.put("motivo_no_entrega",
				entrega.motivo_no_entrega);
		values.put("cod_usuario", entrega.cod_usuario);
		values.put("estoy_en_puerta", entrega.estoy_en_puerta);
		values.put("resultado_codChequeo", entrega.resultado_codChequeo);
		values.put("biometrico_mensaje_error", entrega.biometrico_mensaje_error);
        values.put("precision_posicion", entrega.precision_posicion);
        values.put("fecha_posicion", entrega.fecha_posicion);

		int rowsAffected = database.update("entrega", values,
				"compania" + " = ? and "
						+ "nro_pedido" + " = ?",
				new String[] { entrega.compania, entrega.nro_pedido });
		// Logs the affected row count at INFO level.
		Log.println(Log.INFO, "yobel", "rows affected" + rowsAffected);
		return rowsAffected;
	}

    /**
     * Stores only the identity-check results and the biometric error message for the same key.
     * Unlike updateEntrega, it leaves estado_enviado unchanged.
     */
    public int updateDatosReniecEntrega(EntregaBean entrega) {
        ContentValues values = new ContentValues();
        values.put("reniec_codigo_transaccion", entrega.reniec_codigo_transaccion);
        values.put("reniec_dni", entrega.reniec_dni);
        values.put("reniec_nombres", entrega.reniec_nombres);
        values.put("reniec_apellido1", entrega.reniec_apellido1);
        values.put("reniec_apellido2", entrega.reniec_apellido2);
        values.put("reniec_dniFechaCaducidad", entrega.reniec_dniFechaCaducidad);
        values.put("reniec_restriccion", entrega.reniec_restriccion);
        values.put("reniec_fechaHora", entrega.reniec_fechaHora);
        values.put("reniec_intentos", entrega.reniec_intentos);
		values.put("biometrico_mensaje_error", entrega.biometrico_mensaje_error);

        int rowsAffected = database.update("entrega", values,
                "compania" + " = ? and "
                        + "nro_pedido" + " = ?",
                new String[] { entrega.compania, entrega.nro_pedido });
        Log.println(Log.INFO, "yobel", "rows affected" + rowsAffected);
        return rowsAffected;
    }

	/**
	 * Marks the matching row as sent (1); the number of rows changed is not reported.
	 */
	public void setEstadoEnviadoEntrega(String compania, String nro_pedido) {
		ContentValues values = new ContentValues();
		values.put("estado_enviado", EntregaBean.ESTADO_ENVIADO);
		database.update("entrega", values,
				"compania" + " = ? and "
						+ "nro_pedido" + " = ?",
				new String[] { compania, nro_pedido });
	}

	/**
	 * Inserts one bean through the same column list as guardarEntregasWS. If binding or execution
	 * fails, the transaction rolls the insert back and the exception propagates.
	 */
	public void guardarEntregasNueva(EntregaBean datos) {
		database.beginTransaction();
		SQLiteStatement stmt = database
				.compileStatement("INSERT INTO entrega (compania, tipo, orden, recojo, otros, nro_pedido, cliente, direccion, paquetes, carga, zona, estado, estado_enviado, latitud, longitud, fecha_actualizacion, ruta_fotos, datos_adicionales, motivo_no_entrega, cod_usuario, destino_latitud, destino_longitud, estoy_en_puerta, contacto, chequeo_habilitar, chequeo_obligatorio, biometrica_habilitar, biometrica_obligatorio, seleccion_grupal, resultado_codChequeo, reniec_codigo_transaccion, reniec_dni, reniec_nombres, reniec_apellido1, reniec_apellido2, reniec_dniFechaCaducidad, reniec_restriccion, reniec_fechaHora, reniec_intentos, biometrico_mensaje_error, precision_posicion, fecha_posicion) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,  ?,?,?,?)");
		try {
			stmt.clearBindings();
			EntregaHelper.bindStatementValues(stmt, datos);
			stmt.execute();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			stmt.close();
		}
	}

}
