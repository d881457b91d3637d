/*
 * Defines the on-device SQLite schema for delivery event records in registro_evento.db, and binds
 * an EntregaBean's fields into a statement built from PREPARED_INSERT. SQLiteOpenHelper calls
 * onCreate when the file is first opened and onUpgrade when DATABASE_VERSION differs from the
 * stored version. onUpgrade drops and recreates the table, so every stored row is lost on that
 * change. bindStatementValues fills a statement compiled from PREPARED_INSERT position by
 * position, so the column list there and the bind order here must stay aligned.
 */
package biz.torvator.delivery.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class RegistroEventoHelper extends SQLiteOpenHelper {

	/**
	 * Table name shared by DATABASE_CREATE, PREPARED_INSERT and the DROP in onUpgrade. The COLUMN_
	 * constants below must match the literal column names written out in PREPARED_INSERT, which
	 * does not use them.
	 */
	public static final String TABLE_NAME = "registro_evento";
	public static final String COLUMN_COMPANIA = "compania";
	public static final String COLUMN_TIPO = "tipo";
	/**
	 * orden is the only column with a default (0). It and estado and estado_enviado are the only
	 * INTEGER columns; all others are text.
	 */
	public static final String COLUMN_ORDEN = "orden";
	public static final String COLUMN_RECOJO = "recojo";
	public static final String COLUMN_OTROS = "otros";	
	public static final String COLUMN_NRO_PEDIDO = "nro_pedido";
	public static final String COLUMN_CLIENTE = "cliente";
	public static final String COLUMN_DIRECCION = "direccion";
	public static final String COLUMN_PAQUETES = "paquetes";
	public static final String COLUMN_CARGA = "carga";
	public static final String COLUMN_ZONA = "zona";
	public static final String COLUMN_ESTADO = "estado";
	/**
	 * Filled from the bean field estado_envio at bind position 13, not from a field with this
	 * exact name.
	 */
	public static final String COLUMN_ESTADO_ENVIADO = "estado_enviado";
	public static final String COLUMN_LATITUD = "latitud";
	public static final String COLUMN_LONGITUD = "longitud";
	public static final String COLUMN_FECHA_ACTUALIZACION = "fecha_actualizacion";
	public static final String COLUMN_RUTA_FOTOS = "ruta_fotos";
	public static final String COLUMN_DATOS_ADICIONALES = "datos_adicionales";
	public static final String COLUMN_MOTIVO_NO_ENTREGA = "motivo_no_entrega";	
	public static final String COLUMN_CODIGO_USUARIO = "cod_usuario";
	public static final String COLUMN_DESTINO_LATITUD = "destino_latitud";
	public static final String COLUMN_DESTINO_LONGITUD = "destino_longitud";
	public static final String COLUMN_ESTOY_EN_PUERTA = "estoy_en_puerta";
	public static final String COLUMN_CONTACTO = "contacto";
	public static final String COLUMN_CHEQUEO_HABILITAR = "chequeo_habilitar";
	public static final String COLUMN_CHEQUEO_OBLIGATORIO = "chequeo_obligatorio";
	public static final String COLUMN_BIOMETRICA_HABILITAR = "biometrica_habilitar";
	public static final String COLUMN_BIOMETRICA_OBLIGATORIO = "biometrica_obligatorio";
	public static final String COLUMN_RESULTADO_CODCHEQUEO = "resultado_codChequeo";
	public static final String COLUMN_reniec_codigo_transaccion = "reniec_codigo_transaccion";
	public static final String COLUMN_reniec_dni = "reniec_dni";
	public static final String COLUMN_reniec_nombres = "reniec_nombres";
	public static final String COLUMN_reniec_apellido1 = "reniec_apellido1";
	public static final String COLUMN_reniec_apellido2 = "reniec_apellido2";
	public static final String COLUMN_reniec_dniFechaCaducidad = "reniec_dniFechaCaducidad";
	public static final String COLUMN_reniec_restriccion = "reniec_restriccion";
	public static final String COLUMN_reniec_fechaHora = "reniec_fechaHora";
	public static final String COLUMN_reniec_intentos = "reniec_intentos";
	public static final String COLUMN_biometrico_mensaje_error = "biometrico_mensaje_error";
	public static final String COLUMN_precision_posicion = "precision_posicion";
	public static final String COLUMN_fecha_posicion = "fecha_posicion";

	/**
	 * Each helper in this package uses its own database file, and this helper creates only the
	 * registro_evento table in it.
	 */
	private static final String DATABASE_NAME = "registro_evento.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which erases all
	 * saved event rows.
	 */
	private static final int DATABASE_VERSION = 10;
	
	// Creacion de la tabla
	private static final String DATABASE_CREATE =
			"create table if not EXISTS  "
					+ TABLE_NAME + " (" 
					+ COLUMN_COMPANIA + " text "
					+ " null, " 
					+ COLUMN_TIPO + " text "
					+ " null, " 
					+ COLUMN_ORDEN + " INTEGER DEFAULT 0, " 					
					+ COLUMN_RECOJO + " text "
					+ " null, " 
					+ COLUMN_OTROS + " text "
					+ " null, " 
					+ COLUMN_NRO_PEDIDO + " text "
					+ " null, " 
					+ COLUMN_CLIENTE + " text "
					+ " null, " 
					+ COLUMN_DIRECCION + " text "
					+ " null, " 
					+ COLUMN_PAQUETES + " text "
					+ " null, " 
					+ COLUMN_CARGA + " text "
					+ " null, " 
					+ COLUMN_ZONA + " text "
					+ " null, " 
					+ COLUMN_ESTADO + " integer "
					+ "null, " 
					+ COLUMN_ESTADO_ENVIADO + " integer "
					+ "null, " 
					+ COLUMN_LATITUD + " text "
					+ "null, " 
					+ COLUMN_LONGITUD + " text "
					+ "null, " 
					+ COLUMN_FECHA_ACTUALIZACION + " text "
					+ "null, " 
					+ COLUMN_RUTA_FOTOS + " text "
					+ "null, " 
					+ COLUMN_DATOS_ADICIONALES + " text "
					+ "null, " 
					+ COLUMN_MOTIVO_NO_ENTREGA + " text "
					+ "null, " 
					+ COLUMN_CODIGO_USUARIO + " text "
					+ "null, " 
					+ COLUMN_DESTINO_LATITUD + " text "
					+ "null, " 
					+ COLUMN_DESTINO_LONGITUD + " text "
					+ "null, " 
					+ COLUMN_ESTOY_EN_PUERTA + " text "
					+ "null, " 
					+ COLUMN_CONTACTO + " text "
					+ "null, " 
					+ COLUMN_CHEQUEO_HABILITAR + " text "
					+ "null, " 
					+ COLUMN_CHEQUEO_OBLIGATORIO + " text "
					+ "null, " 
					+ COLUMN_BIOMETRICA_HABILITAR + " text "
					+ "null, " 
					+ COLUMN_BIOMETRICA_OBLIGATORIO + " text "
					+ "null, " 
					+ COLUMN_RESULTADO_CODCHEQUEO + " text "
					+ "null, " 
					+ COLUMN_reniec_codigo_transaccion + " text "
					+ "null, " 
					+ COLUMN_reniec_dni + " text "
					+ "null, " 
					+ COLUMN_reniec_nombres + " text "
					+ "null, " 
					+ COLUMN_reniec_apellido1 + " text "
					+ "null, " 
					+ COLUMN_reniec_apellido2 + " text "
					+ "null, " 
					+ COLUMN_reniec_dniFechaCaducidad + " text "
					+ "null, " 
					+ COLUMN_reniec_restriccion + " text "
					+ "null, " 
					+ COLUMN_reniec_fechaHora + " text "
					+ "null, " 
					+ COLUMN_reniec_intentos + " text "
					+ "null, " 
					+ COLUMN_biometrico_mensaje_error + " text "
					+ "null, " 
					+ COLUMN_precision_posicion + " text "
					+ "null, " 
					+ COLUMN_fecha_posicion + " text "
					+ "null" 
					+ ")";
	
	/**
	 * 41 columns and 41 placeholders. The position of each ? is the index bindStatementValues
	 * uses, so a new column has to be added here, in DATABASE_CREATE, and at the same position in
	 * bindStatementValues.
	 */
	protected static final String PREPARED_INSERT = "INSERT INTO "+ TABLE_NAME + " (compania, tipo, orden, recojo, otros, nro_pedido, cliente, direccion, paquetes, carga, zona, estado, estado_enviado, latitud, longitud, fecha_actualizacion, ruta_fotos, datos_adicionales, motivo_no_entrega, cod_usuario, destino_latitud, destino_longitud, estoy_en_puerta, contacto, chequeo_habilitar, chequeo_obligatorio, biometrica_habilitar, biometrica_obligatorio, resultado_codChequeo, reniec_codigo_transaccion, reniec_dni, reniec_nombres, reniec_apellido1, reniec_apellido2, reniec_dniFechaCaducidad, reniec_restriccion, reniec_fechaHora, reniec_intentos, biometrico_mensaje_error, precision_posicion, fecha_posicion)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,  ?,?,?)";

	/**
	 * Only names the file and version; the database itself is not opened until getWritableDatabase
	 * or getReadableDatabase is called.
	 */
	public RegistroEventoHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {		
		// The IF NOT EXISTS clause lets onUpgrade call this right after its DROP, and it makes a
		// repeated call leave an existing table and its rows untouched.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored: any version change drops the table and its data before
		// rebuilding it from DATABASE_CREATE.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}	
	
	/**
	 * Binds the bean's 41 fields to positions 1 through 41 in PREPARED_INSERT's column order;
	 * SQLiteStatement positions start at 1, and i ends at 42. bindString throws
	 * IllegalArgumentException for null, so every String field used here must be non-null before
	 * the call.
	 */
	public static void bindStatementValues (SQLiteStatement stmt, EntregaBean object)
	{
		int i = 1;		
		stmt.bindString(i++, object.compania);
		stmt.bindString(i++, object.tipo);
		// orden is bound as a string although its column is INTEGER; SQLite's INTEGER affinity
		// stores whole-number text as a number, so "3" is saved as 3.
		stmt.bindString(i++, object.orden);
		stmt.bindString(i++, object.recojo);
		stmt.bindString(i++, object.otros);
		stmt.bindString(i++, object.nro_pedido);
		stmt.bindString(i++, object.cliente);
		stmt.bindString(i++, object.direccion);
		stmt.bindString(i++, object.paquetes);
		stmt.bindString(i++, object.carga);
		stmt.bindString(i++, object.zona);
		// Positions 12 and 13 are the INTEGER columns estado and estado_enviado, bound with
		// bindLong rather than bindString.
		stmt.bindLong(i++, object.estado);
		stmt.bindLong(i++, object.estado_envio);
		stmt.bindString(i++, object.latitud);
		stmt.bindString(i++, object.longitud);
		stmt.bindString(i++, object.fecha_actualizacion);
		stmt.bindString(i++, object.ruta_fotos);
		stmt.bindString(i++, object.datos_adicionales);
		stmt.bindString(i++, object.motivo_no_entrega);
		stmt.bindString(i++, object.cod_usuario);
		stmt.bindString(i++, object.destino_latitud);
		stmt.bindString(i++, object.destino_longitud);
		stmt.bindString(i++, object.estoy_en_puerta);
		stmt.bindString(i++, object.contacto);		
		stmt.bindString(i++, object.chequeo_habilitar);
		stmt.bindString(i++, object.chequeo_obligatorio);
		stmt.bindString(i++, object.biometrica_habilitar);
		stmt.bindString(i++, object.biometrica_obligatorio);
		stmt.bindString(i++, object.resultado_codChequeo);
		stmt.bindString(i++, object.reniec_codigo_transaccion);
		stmt.bindString(i++, object.reniec_dni);
		stmt.bindString(i++, object.reniec_nombres);
		stmt.bindString(i++, object.reniec_apellido1);
		stmt.bindString(i++, object.reniec_apellido2);
		stmt.bindString(i++, object.reniec_dniFechaCaducidad);
		stmt.bindString(i++, object.reniec_restriccion);
		stmt.bindString(i++, object.reniec_fechaHora);
		stmt.bindString(i++, object.reniec_intentos);
		stmt.bindString(i++, object.biometrico_mensaje_error);	
		// Positions 40 and 41, precision_posicion and fecha_posicion, are the last columns both in
		// the table and in PREPARED_INSERT.
		stmt.bindString(i++, object.precision_posicion);
		stmt.bindString(i++, object.fecha_posicion);
	}
}
