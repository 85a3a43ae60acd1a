/*
 * Stand-in for the outside sync library (com.baidu.bsfs): serves a FolderStore folder over HTTP on
 * this machine (JDK's com.sun.net.httpserver, so a host-side helper, not for a device). Mount it at
 * the path of the store URL, e.g. server.createContext("/bsfs", new StoreHttpHandler(folder)) for
 * the store URL http://127.0.0.1:<port>/bsfs; clients then use .../bsfs/file and .../bsfs/database.
 */
package com.baidu.bsfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StoreHttpHandler implements HttpHandler {

    private final File root;

    public StoreHttpHandler(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String context = exchange.getHttpContext().getPath();
            if (path.startsWith(context)) {
                path = path.substring(context.length());
            }
            InputStream in = exchange.getRequestBody();
            byte[] body;
            try {
                body = Files.readAll(in);
            } finally {
                in.close();
            }
            FolderStore.Reply reply = FolderStore.serve(root, exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(),
                    cookie(exchange.getRequestHeaders().getFirst("Cookie"), "BDUSS"), body);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1
                    : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(name + "=")) {
                return trimmed.substring(name.length() + 1);
            }
        }
        return null;
    }
}
