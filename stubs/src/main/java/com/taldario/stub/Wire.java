/*
 * Stand-in for the app's backend, for tests and tries only: the wire side of UgcServer.
 * Reads a request's parameters (query string, url-encoded or multipart body) and writes
 * answers as the protobuf message `rs` that the app's CommonProtoBufResult parses:
 *   rs { Map infoMap = 1; repeated Map resultList = 2; repeated OptMap optResultList = 3; }
 *   Map { repeated Entry entry = 1; }  Entry { string key = 1; string value = 2; }
 *   OptMap { string key = 1; repeated Map value = 2; }
 */
package com.taldario.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an HTTP exchange into a Req by merging query-string and body parameters into one map, with
 * multipart file parts collected as Upload entries, and encodes answers built in Rs as nested
 * protobuf bytes. The query string is read first and the body second, so a body parameter
 * overwrites a query parameter of the same name. Rs.bytes writes its info map, rows and option
 * groups through msg and map, each of which fills a fresh CodedOutputStream and returns its bytes
 * to be embedded as a length-delimited field of the enclosing message.
 */
final class Wire {
	private Wire() {
	}

	/** A file part of a multipart request. */
	static final class Upload {
		String field, filename;
		byte[] data;
	}

	/** A request: all its parameters merged, its file parts, and the base URL it came to. */
	static final class Req {
		final Map<String, String> params = new HashMap<>();
		final List<Upload> files = new ArrayList<>();
		String base;

		/** The parameter, "" when absent. */
		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}
	}

	/** An answer being built: infoMap, resultList, optResultList. */
	static final class Rs {
		final Map<String, String> info = new LinkedHashMap<>();
		final List<Map<String, String>> list = new ArrayList<>();
		final Map<String, List<Map<String, String>>> opt = new LinkedHashMap<>();

		Rs put(String key, Object value) {
			info.put(key, value == null ? "" : String.valueOf(value));
			return this;
		}

		byte[] bytes() {
			return msg(c -> {
				c.writeByteArray(1, map(info));
				for (Map<String, String> m : list) {
					c.writeByteArray(2, map(m));
				}
				for (Map.Entry<String, List<Map<String, String>>> o : opt.entrySet()) {
					c.writeByteArray(3, msg(d -> {
						d.writeString(1, o.getKey());
						for (Map<String, String> m : o.getValue()) {
							d.writeByteArray(2, map(m));
						}
					}));
				}
			});
		}
	}

	/** A row (Map message) from key, value, key, value...; null values become "". */
	static Map<String, String> row(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(String.valueOf(kv[i]), kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		}
		return m;
	}

	interface Body {
		void write(CodedOutputStream c) throws IOException;
	}

	static byte[] msg(Body body) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CodedOutputStream c = CodedOutputStream.newInstance(out);
			body.write(c);
			c.flush();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static byte[] map(Map<String, String> m) {
		return msg(c -> {
			for (Map.Entry<String, String> e : m.entrySet()) {
				c.writeByteArray(1, msg(d -> {
					d.writeString(1, e.getKey());
					d.writeString(2, e.getValue());
				}));
			}
		});
	}

	/** Merges the query string and the body (url-encoded or multipart) of a request. */
	static Req parse(HttpExchange x, String base) throws IOException {
		Req q = new Req();
		q.base = base;
		form(x.getRequestURI().getRawQuery(), q.params);
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			multipart(body, type, q);
		} else {
			form(new String(body, ISO_8859_1), q.params);
		}
		return q;
	}

	static void form(String s, Map<String, String> into) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) {
				into.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		}
	}

	/** Percent-decoding as UTF-8; '+' is a space; a '%' not followed by two hex digits stays. */
	static String dec(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				b.write(' ');
			} else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256) {
				b.write(c);
			} else {
				b.writeBytes(String.valueOf(c).getBytes(UTF_8));
			}
		}
		return b.toString(UTF_8);
	}

	static void multipart(byte[] body, String type, Req q) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) {
			return;
		}
		// ISO-8859-1 maps each byte to one char and back, so file bytes survive the split.
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n")) {
				data = data.substring(0, data.length() - 2);
			}
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (filename == null) {
				q.params.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
			} else {
				Upload u = new Upload();
				u.field = name;
				u.filename = filename;
				u.data = data.getBytes(ISO_8859_1);
				q.files.add(u);
			}
		}
	}

	private static String attr(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
