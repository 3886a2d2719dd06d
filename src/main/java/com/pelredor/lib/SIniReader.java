/*
 * parses ini text once, at construction, into a map of sections, each a map of trimmed keys to
 * trimmed values; getValue then only looks things up. lines before any [Section] header are
 * dropped, as are lines with no '=' or starting with it. a repeated section adds to the earlier
 * one, and a repeated key keeps its last value.
 */
package com.pelredor.lib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * reads an ini file: [Section] headers, key=value lines, ';' and '#' comments.
 */
public class SIniReader {

    private HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

    public SIniReader(String szPath, String szCharset) throws IOException {
        // opened and closed here, while the InputStream constructor leaves closing to its caller.
        InputStream inStream = new FileInputStream(szPath);
        try {
            load(inStream, szCharset);
        } finally {
            inStream.close();
        }
    }

    public SIniReader(InputStream inStream) throws IOException {
        // the charset is whatever name SSDK.Language holds; a name the platform does not know
        // makes InputStreamReader throw an IOException.
        load(inStream, SSDK.Language);
    }

    private void load(InputStream inStream, String szCharset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, szCharset));
        HashMap<String, String> curSection = null;
        String szLine;
        while ((szLine = reader.readLine()) != null) {
            szLine = szLine.trim();
            if (szLine.length() == 0 || szLine.startsWith(";") || szLine.startsWith("#")) {
                continue;
            }
            if (szLine.startsWith("[") && szLine.endsWith("]")) {
                String szName = szLine.substring(1, szLine.length() - 1).trim();
                curSection = sections.get(szName);
                if (curSection == null) {
                    curSection = new HashMap<String, String>();
                    sections.put(szName, curSection);
                }
                continue;
            }
            // only the first '=' splits, so "a = b = c" gives key "a" and value "b = c".
            int nIdx = szLine.indexOf('=');
            if (curSection != null && nIdx > 0) {
                curSection.put(szLine.substring(0, nIdx).trim(), szLine.substring(nIdx + 1).trim());
            }
        }
    }

    /**
     * the value of key in section,"" when either is missing.
     */
    public String getValue(String szSection, String szKey) {
        HashMap<String, String> section = sections.get(szSection);
        if (section == null) {
            return "";
        }
        String szValue = section.get(szKey);
        return szValue == null ? "" : szValue;
    }
}
