/*
 * Stand-in for the magazine engine's document parser (the engine is not served). It reads a
 * plain folder instead of the engine's own format: the images (png, jpg, jpeg, webp) in the
 * folder make one article, and those of each sub-folder, by name order, one article more, titled
 * by the folder's name. No image means the parse fails.
 */
package com.aquafadas.dp.reader.parser;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.Layout;
import com.aquafadas.dp.reader.model.LayoutDescription;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AVEDocumentController {
    public interface OnAVEDocumentParsedListener {
        void onAVEDocumentParsed(boolean isDocumentParsing, AVEDocument document);
    }

    private final String documentPath;
    private OnAVEDocumentParsedListener listener;

    public AVEDocumentController(Context context, String documentPath) {
        this.documentPath = documentPath;
    }

    public void setOnDocumentParsedListener(OnAVEDocumentParsedListener listener) {
        this.listener = listener;
    }

    public void parseDocumentAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final AVEDocument doc = parse();
            handler.post(() -> {
                if (listener != null) {
                    listener.onAVEDocumentParsed(doc != null, doc);
                }
            });
        }, "AVEDocumentController").start();
    }

    private AVEDocument parse() {
        File root = new File(documentPath);
        List<File> folders = new ArrayList<File>();
        folders.add(root);
        File[] children = root.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory()) {
                    folders.add(f);
                }
            }
        }
        List<Article> articles = new ArrayList<Article>();
        Constants.Size size = null;
        for (File folder : folders) {
            File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|webp)$"));
            if (files == null || files.length == 0) {
                continue;
            }
            Arrays.sort(files);
            List<Page> pages = new ArrayList<Page>();
            for (File f : files) {
                pages.add(new Spread(articles.size(), pages.size(), f.getAbsolutePath()));
            }
            if (size == null) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files[0].getAbsolutePath(), o);
                size = new Constants.Size(Math.max(o.outWidth, 0), Math.max(o.outHeight, 0));
            }
            articles.add(new Article(folder == root ? "" : folder.getName(), new Layout(pages), null));
        }
        if (articles.isEmpty()) {
            return null;
        }
        LayoutDescription layout = new LayoutDescription(size);
        List<Article> described = new ArrayList<Article>();
        for (Article a : articles) {
            described.add(new Article(a.getTitle(), a.getLayout(null), layout));
        }
        return new AVEDocument(described, layout);
    }
}
