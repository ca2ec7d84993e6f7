/*
 * Keeps accounts, sessions and data in memory behind an HTTP server on 127.0.0.1. For each
 * request, the query and, for POST, the form body are merged into one map, with body values
 * overwriting query values of the same name. The map goes to the synchronized answer method. A
 * data PUT is stored only when its rev equals the account's current rev, which then rises by one.
 * An unknown path gives a 404 with an empty body only when the session is valid. Without a valid
 * session it gets the not-logged-in refusal.
 */
package com.pelvelio.istudiezpro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the vendor's sync and licence server, on loopback, kept in memory. Every answer is
 * HTTP 200 with JSON {"code":0,...}; a refusal has a non-zero code, a title and a descr.
 * POST form endpoints: account/create, account/login (email, password → session),
 * account/restore (email), vcal/key (session, forced → key), licence/unlock (email, always
 * refused). data?session=S: GET → rev and data; PUT body with &rev= (the rev it was based on)
 * stores it. Run: java -cp target/test-classes com.pelvelio.istudiezpro.stubs.SyncServer [port].
 */
public class SyncServer
{
	public static final int DEFAULT_PORT = 8777;

	static class Account
	{
		String password;
		String data;
		int rev;
		String vcalKey;
	}

	final HttpServer mServer;
	final Map<String, Account> mAccounts = new HashMap<>();
	final Map<String, Account> mSessions = new HashMap<>();

	SyncServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static SyncServer start(int port) throws IOException
	{
		return new SyncServer(port);
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("sync stand-in at " + server.getBaseUrl());
	}

	static String refusal(int code, String title, String descr)
	{
		return "{\"code\":" + code + ",\"title\":\"" + title + "\",\"descr\":\"" + descr + "\"}";
	}

	synchronized String answer(String method, String path, Map<String, String> p, String body)
	{
		Account acc;
		switch (path)
		{
			case "/account/create":
				if (mAccounts.containsKey(p.get("email")))
					return refusal(2, "Account exists", "An account with this email already exists.");
				acc = new Account();
				acc.password = p.get("password");
				mAccounts.put(p.get("email"), acc);
				return session(acc);
			case "/account/login":
				acc = mAccounts.get(p.get("email"));
				if (acc == null || !acc.password.equals(p.get("password")))
					return refusal(3, "Login failed", "Wrong email or password.");
				return session(acc);
			case "/account/restore":
				if (!mAccounts.containsKey(p.get("email")))
					return refusal(4, "Unknown account", "No account uses this email.");
				return "{\"code\":0}";
			case "/licence/unlock":
				return refusal(1, "Unlock refused", "No purchase is known for this email.");
		}
		acc = mSessions.get(p.get("session"));
		if (acc == null)
			return refusal(6, "Not logged in", "The session has ended. Log in again.");
		if (path.equals("/vcal/key"))
		{
			if (acc.vcalKey == null || "1".equals(p.get("forced")))
				acc.vcalKey = UUID.randomUUID().toString();
			return "{\"code\":0,\"key\":\"" + acc.vcalKey + "\"}";
		}
		if (!path.equals("/data"))
			return null;
		if (method.equals("PUT"))
		{
			if (!String.valueOf(acc.rev).equals(p.get("rev")))
				return refusal(5, "Sync conflict", "The server data changed meanwhile. Sync again.");
			acc.data = body;
			acc.rev++;
		}
		return "{\"code\":0,\"rev\":" + acc.rev + ",\"data\":" + acc.data + "}";
	}

	String session(Account acc)
	{
		String session = UUID.randomUUID().toString();
		mSessions.put(session, acc);
		return "{\"code\":0,\"session\":\"" + session + "\"}";
	}

	void handle(HttpExchange ex) throws IOException
	{
		String body = read(ex.getRequestBody());
		Map<String, String> params = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), params);
		if (ex.getRequestMethod().equals("POST"))
			parse(body, params);
		String reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body);
		byte[] bytes = reply != null ? reply.getBytes(StandardCharsets.UTF_8) : new byte[0];
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	static void parse(String query, Map<String, String> into)
	{
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
