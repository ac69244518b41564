package io.github.mivivia.iptvboss.epg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of an XMLTV guide with its attributes, text and child elements. Programmes are
 * stored as this element's JSON, so the properties have one-letter names: n (element name),
 * a (attributes), t (text) and c (children).
 */
public class XMLElement {
    private String n = "";
    private Map<String, String> a = new LinkedHashMap<>();
    private String t = "";
    private ArrayList<XMLElement> c = new ArrayList<>();

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public Map<String, String> getA() {
        return a;
    }

    public void setA(Map<String, String> a) {
        this.a = a == null ? new LinkedHashMap<>() : a;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t == null ? "" : t;
    }

    public ArrayList<XMLElement> getC() {
        return c;
    }

    public void setC(ArrayList<XMLElement> c) {
        this.c = c == null ? new ArrayList<>() : c;
    }
}
