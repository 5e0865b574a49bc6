package com.belsanex.racc.ws.parser;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Esta clase abstracta sirve como base para cualquier clase que quiera parsear
 * el resultado de llamar a un WS desde Android. Ofrecemos tambien de forma
 * basica métodos rapidos de extraer los parametros del objeto parseado.
 *
 */
public abstract class Parser {

    /** Stream de entrada a parsear */
    protected InputStream input;

    /**
     * Constructor del parser
     *
     * @param in Flujo de entrada a parsear. La clase se espera que hereden de
     *           esta se deben encargar de cerrarlo de forma correcta.
     */
    public Parser(InputStream in) {
        // Only the reference is kept. This class neither reads nor closes the stream.
        input = in;
    }

    /**
     * Parsea el flux d'entrada
     *
     * @throws Exception si ha habido error
     */
    public abstract void parse() throws Exception;

    /**
     * Devuelve de forma segura la cadena de un atributo
     *
     * @param atts  objeto con los atributos
     * @param title Nombre del atributo
     * @return String el valor del atributo == "" si no estaba definido
     */
    public String getStringAttribute(Attributes atts, String title) {
        String res = atts.getValue(title);
        if (res == null) {
            // A missing attribute and an empty one both come back as "".
            res = "";
        }
        return res;
    }

    /**
     * Devuelve un entero (segura) de unos atributos
     *
     * @param atts    objeto con los atributos
     * @param title   Nombre del atributo
     * @param predef  Valor por defecto si no se ha especificado
     * @return int, valor del atributo == predef si el atributo no estaba
     *         definido o no era un entero
     */
    public int getIntAttribute(Attributes atts, String title, int predef) {
        int res;
        String data = atts.getValue(title);
        if (data == null) {
            res = predef;
        } else {
            try {
                // Spaces and decimals are rejected, so " 3" or "3.0" give predef. "+3" gives 3.
                res = Integer.parseInt(data);
            } catch (Exception e) {
                res = predef;
            }
        }
        return res;
    }

    /**
     * Devuelve un double (seguro) de unos atributos
     *
     * @param atts    objeto con los atributos
     * @param title   Nombre del atributo
     * @param predef  Valor por defecto si no se ha especificado
     * @return double, valor del atributo == predef si el atributo no estaba
     *         definido o no era un double
     */
    public double getDoubleAttribute(Attributes atts, String title, double predef) {
        double res;
        String data = atts.getValue(title);
        if (data == null) {
            res = predef;
        } else {
            try {
                // Surrounding spaces are trimmed and "NaN" and "Infinity" are accepted. For
                // example, " 2.5 " gives 2.5 instead of predef.
                res = Double.parseDouble(data);
            } catch (Exception e) {
                res = predef;
            }
        }
        return res;
    }

    /**
     * Devuelve un float (seguro) de unos atributos
     *
     * @param atts    objeto con los atributos
     * @param title   Nombre del atributo
     * @param predef  Valor por defecto si no se ha especificado
     * @return float, valor del atributo == predef si el atributo no estaba
     *         definido o no era un float
     */
    public float getFloatAttribute(Attributes atts, String title, float predef) {
        float res;
        String data = atts.getValue(title);
        if (data == null) {
            res = predef;
        } else {
            try {
                // Out-of-range values do not fall back: "1e40" becomes Infinity, not predef.
                res = Float.parseFloat(data);
            } catch (Exception e) {
                res = predef;
            }
        }
        return res;
    }

    /**
     * Devuelve un bool(seguro) de unos atributos
     *
     * @param atts    objeto con los atributos
     * @param title   Nombre del atributo
     * @param predef  Valor por defecto si no se especificó
     */
    public boolean getBoolAttribute(Attributes atts, String title,
                                    boolean predef) {
        boolean res;
        String data = atts.getValue(title);
        if (data == null) {
            res = predef;
        } else {
            try {
                // parseBoolean never throws for a non-null string, so any value other than "true"
                // in any case gives false. predef applies only when the attribute is missing.
                res = parseBoolean(data);
            } catch (Exception e) {
                res = predef;
            }
        }
        return res;
    }

    public boolean parseBoolean(String data) {
        // A null argument throws NullPointerException. getBoolAttribute never passes null.
        return data.equalsIgnoreCase("true");
    }
}
