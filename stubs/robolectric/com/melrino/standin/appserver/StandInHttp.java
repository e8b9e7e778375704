/*
 * Helpers of the app server stand-in (AppServerStandIn, which stands in for the app's backend): ResponseBean
 * JSON and HTML answers, request bodies, small JSON, hash and date utilities, and a minimal PNG writer for the
 * generated file-type icons.
 */
package com.melrino.standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public final class StandInHttp {
    private static final String MIME_JSON = "application/json; charset=utf-8";

    private StandInHttp() {
    }

    /** HTTP 200, state code 200 (the app accepts state code 200 or 0 as success). */
    static NanoHTTPD.Response ok(JsonElement data) {
        return answer(Status.OK, 200, "success", data);
    }

    /** A failure: data null, state {code, description}, under the given HTTP status. */
    static NanoHTTPD.Response fail(Status status, int code, String description) {
        return answer(status, code, description, JsonNull.INSTANCE);
    }

    static NanoHTTPD.Response answer(Status status, int code, String description, JsonElement data) {
        JsonObject out = obj("data", data, "state", obj("code", code, "description", description));
        return NanoHTTPD.newFixedLengthResponse(status, MIME_JSON, out.toString());
    }

    static NanoHTTPD.Response html(String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>";
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html; charset=utf-8", page);
    }

    /** Reads exactly Content-Length bytes, so a kept-alive connection stays in step. */
    public static String readBody(InputStream in, String contentLength) throws IOException {
        int length = contentLength == null ? 0 : Integer.parseInt(contentLength.trim());
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("body ended after " + read + " of " + length + " bytes");
            }
            read += n;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The body's JSON object; an empty object for an empty or non-object body. */
    static JsonObject parse(String body) {
        try {
            JsonElement e = body == null || body.trim().isEmpty() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A JSON object from name/value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** "C:\docs\a.DOCX" → "docx"; "" when the name has none. */
    static String extension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('\\') || dot < path.lastIndexOf('/') ? ""
                : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /** A width × height PNG (RGBA) of one colour. */
    static byte[] solidPng(int width, int height, int argb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        z.write(argb >> 16);
                        z.write(argb >> 8);
                        z.write(argb);
                        z.write(argb >>> 24);
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 6, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, data.length);
        out.write(name);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
