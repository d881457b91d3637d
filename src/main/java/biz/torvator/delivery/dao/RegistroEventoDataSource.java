/*
 * Stores event rows in the registro_evento table, opened through RegistroEventoHelper but
 * addressed with EntregaHelper's column names, and tracks which rows still need sending.
 * guardarRegistroEvento inserts one EntregaBean per call inside a transaction.
 * getRegistrosNoEnviados and its count variant select rows whose estado_enviado is 0 and whose
 * estado is not 0. setEstadoEnviadoRegistroEvento marks the rows of one order as sent. open must
 * be called first, since database stays null until then, and close releases the helper's
 * connection.
 */
package biz.torvator.delivery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class RegistroEventoDataSource {

	private RegistroEventoHelper dbHelper;
	private SQLiteDatabase database;

	String orderBy = EntregaHelper.COLUMN_ESTADO + " ASC, "
			+ EntregaHelper.COLUMN_ORDEN + " ASC";

	/**
	 * The order of this array fixes the cursor indices read in cursorToEntrega. It holds 41 names
	 * and leaves out seleccion_grupal, so cursorToEntrega never sets that field.
	 */
	private String[] allColumns = { EntregaHelper.COLUMN_COMPANIA,
			EntregaHelper.COLUMN_TIPO, EntregaHelper.COLUMN_ORDEN,
			EntregaHelper.COLUMN_RECOJO, EntregaHelper.COLUMN_OTROS,
			EntregaHelper.COLUMN_NRO_PEDIDO, EntregaHelper.COLUMN_CLIENTE,
			EntregaHelper.COLUMN_DIRECCION, EntregaHelper.COLUMN_PAQUETES,
			EntregaHelper.COLUMN_CARGA, EntregaHelper.COLUMN_ZONA,
			EntregaHelper.COLUMN_ESTADO, EntregaHelper.COLUMN_ESTADO_ENVIADO,
			EntregaHelper.COLUMN_LATITUD, EntregaHelper.COLUMN_LONGITUD,
			EntregaHelper.COLUMN_FECHA_ACTUALIZACION,
			EntregaHelper.COLUMN_RUTA_FOTOS,
			EntregaHelper.COLUMN_DATOS_ADICIONALES,
			EntregaHelper.COLUMN_MOTIVO_NO_ENTREGA,
			EntregaHelper.COLUMN_CODIGO_USUARIO,
			EntregaHelper.COLUMN_DESTINO_LATITUD,
			EntregaHelper.COLUMN_DESTINO_LONGITUD,
			EntregaHelper.COLUMN_ESTOY_EN_PUERTA, EntregaHelper.COLUMN_CONTACTO,
			EntregaHelper.COLUMN_CHEQUEO_HABILITAR,
			EntregaHelper.COLUMN_CHEQUEO_OBLIGATORIO,
			EntregaHelper.COLUMN_BIOMETRICA_HABILITAR,
			EntregaHelper.COLUMN_BIOMETRICA_OBLIGATORIO,
			EntregaHelper.COLUMN_RESULTADO_CODCHEQUEO,
			EntregaHelper.COLUMN_reniec_codigo_transaccion,
			EntregaHelper.COLUMN_reniec_dni,
			EntregaHelper.COLUMN_reniec_nombres,
			EntregaHelper.COLUMN_reniec_apellido1,
			EntregaHelper.COLUMN_reniec_apellido2,
			EntregaHelper.COLUMN_reniec_dniFechaCaducidad,
			EntregaHelper.COLUMN_reniec_restriccion,
			EntregaHelper.COLUMN_reniec_fechaHora,
			EntregaHelper.COLUMN_reniec_intentos, EntregaHelper.COLUMN_biometrico_mensaje_error, EntregaHelper.COLUMN_precision_posicion, EntregaHelper.COLUMN_fecha_posicion };

	public RegistroEventoDataSource(Context context) {
		dbHelper = new RegistroEventoHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Reads by position, so index n must match the nth name in allColumns; estado and estado_envio
	 * come from getInt, and every other field, orden included, is read as text.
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
		entrega.resultado_codChequeo = cursor.getString(28);
		entrega.reniec_codigo_transaccion = cursor.getString(29);
		entrega.reniec_dni = cursor.getString(30);
		entrega.reniec_nombres = cursor.getString(31);
		entrega.reniec_apellido1 = cursor.getString(32);
		entrega.reniec_apellido2 = cursor.getString(33);
		entrega.reniec_dniFechaCaducidad = cursor.getString(34);
		entrega.reniec_restriccion = cursor.getString(35);
		entrega.reniec_fechaHora = cursor.getString(36);
		entrega.reniec_intentos = cursor.getString(37);
		entrega.biometrico_mensaje_error = cursor.getString(38);
		entrega.precision_posicion = cursor.getString(39);
		entrega.fecha_posicion = cursor.getString(40);
		return entrega;
	}

	public void borrarTabla() {
		dbHelper.onUpgrade(database, 1, 1);
	}

	/**
	 * A row with estado 2 and estado_enviado 0 is returned, while one still at estado 0, or one
	 * with estado_enviado 1, is skipped. No matches give an empty list.
	 */
	public ArrayList<EntregaBean> getRegistrosNoEnviados() {
		ArrayList<EntregaBean> registros = new ArrayList<EntregaBean>();
		String where = EntregaHelper.COLUMN_ESTADO_ENVIADO + "=? AND " + EntregaHelper.COLUMN_ESTADO+"!=?";
		Cursor cursor = database.query("registro_evento",
				allColumns, where, new String[] {"0","0"}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntregaBean entrega = cursorToEntrega(cursor);
			registros.add(entrega);
			cursor.moveToNext();
		}
		cursor.close();
		return registros;
	}

	/**
	 * Uses the same condition as getRegistrosNoEnviados with the literals written into the SQL;
	 * count(*) always yields exactly one row, so reading column 0 after moveToFirst gives 0 on an
	 * empty table instead of failing.
	 */
	public int getRegistrosNoEnviadosCount() {
		String sql = "select count(*) from " + "registro_evento"
				+ " where " + EntregaHelper.COLUMN_ESTADO_ENVIADO + "=0 AND " + EntregaHelper.COLUMN_ESTADO+"!=0";
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * The statement is compiled on every call and names 41 columns, without seleccion_grupal, with
	 * 41 placeholders, so RegistroEventoHelper.bindStatementValues has to fill exactly those
	 * positions in that order.
	 */
	public void guardarRegistroEvento(EntregaBean entrega) {
		database.beginTransaction();
		// Compile the query
		SQLiteStatement stmt = database
				.compileStatement("INSERT INTO registro_evento (compania, tipo, orden, recojo, otros, nro_pedido, cliente, direccion, paquetes, carga, zona, estado, estado_enviado, latitud, longitud, fecha_actualizacion, ruta_fotos, datos_adicionales, motivo_no_entrega, cod_usuario, destino_latitud, destino_longitud, estoy_en_puerta, contacto, chequeo_habilitar, chequeo_obligatorio, biometrica_habilitar, biometrica_obligatorio, resultado_codChequeo, reniec_codigo_transaccion, reniec_dni, reniec_nombres, reniec_apellido1, reniec_apellido2, reniec_dniFechaCaducidad, reniec_restriccion, reniec_fechaHora, reniec_intentos, biometrico_mensaje_error, precision_posicion, fecha_posicion) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,  ?,?,?)");
		try {
			// Reset the previous binding
			stmt.clearBindings();

			// Insert into the database
			RegistroEventoHelper.bindStatementValues(stmt, entrega);
			// If execute throws, setTransactionSuccessful is skipped, so endTransaction in the
			// finally block rolls the insert back; the statement is closed on both paths.
			stmt.execute();

			// Mark transaction successful
			database.setTransactionSuccessful();

		} finally {

			// Clean up the transaction
			database.endTransaction();
			stmt.close();
		}
	}

	/**
	 * Updates every row that matches both compania and nro_pedido, so several events of one order
	 * are marked together; a pair with no match updates nothing and raises no error.
	 */
	public void setEstadoEnviadoRegistroEvento(String compania, String nro_pedido){
		ContentValues contentValues = new ContentValues();
		contentValues.put(EntregaHelper.COLUMN_ESTADO_ENVIADO, EntregaBean.ESTADO_ENVIADO);
		database.update("registro_evento", contentValues, EntregaHelper.COLUMN_COMPANIA+ " = ? and "+EntregaHelper.COLUMN_NRO_PEDIDO + " = ?", new String[]{compania,nro_pedido} );
	}
	
}
