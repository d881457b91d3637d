/*
 * Company code and name; toString gives the name alone for display.
 */
package biz.torvator.delivery.dao;

public class CompaniaBean {

    public String codigo;
    public String nombre;

    @Override
    public String toString() {
        return this.nombre;
    }
}
