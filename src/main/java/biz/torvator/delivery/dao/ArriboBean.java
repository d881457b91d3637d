/*
 * Plain holder for one arrival record, all five values kept as strings.
 */
package biz.torvator.delivery.dao;

public class ArriboBean {

    public String codUsuario;
    public String carga;
    public String fecha;
    public String latitud;
    public String longitud;

}
