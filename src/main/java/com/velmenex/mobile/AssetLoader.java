package com.velmenex.mobile;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AssetLoader {

    /**
     * Returns null when the asset is missing.
     */
    public static InputStream readFromAsset(String name, Context context) {
        try {
            return context.getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the text does not parse.
     */
    public static Document getDomElement(String xml) {
        return parse(new InputSource(new StringReader(xml)));
    }

    static Document parse(InputSource source) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } catch (Exception e) {
            return null;
        }
    }

    static Document parse(InputStream is) {
        try {
            return parse(new InputSource(is));
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The first found wins: the file in the external files dir (source "test"), the file in the
     * files dir (source "cache"), then the asset (source "assets"). The document is null when the
     * file does not parse; null when none is found.
     */
    public static Pair<String, Document> loadXMLDocument(String name, Context context) {
        File[] dirs = {context.getExternalFilesDir(null), context.getFilesDir()};
        String[] sources = {"test", "cache"};
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null) {
                File file = new File(dirs[i], name);
                if (file.isFile()) {
                    try {
                        return new Pair<String, Document>(sources[i], parse(new FileInputStream(file)));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        InputStream is = readFromAsset(name, context);
        if (is == null) {
            return null;
        }
        return new Pair<String, Document>("assets", parse(is));
    }
}
