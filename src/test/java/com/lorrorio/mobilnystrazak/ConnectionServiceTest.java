/*
 * Checks how ConnectionService turns server answers into its result broadcast. Each request calls
 * the service's handler directly and then reads the last broadcast the application sent. The cases
 * are an unreachable server, an error answer that carries a message, and a 200 response with no
 * body.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.List;

import brigade.BrigadeServer;

/** How ConnectionService reports what the server answered. */
public class ConnectionServiceTest extends AppTest {

	private Intent request(String pAction, String... pExtras) {
		Intent intent = new Intent(mApp, ConnectionService.class).setAction(pAction);
		// Extras come as alternating key and value; an odd count would throw on the missing value.
		for (int i = 0; i < pExtras.length; i += 2) {
			intent.putExtra(pExtras[i], pExtras[i + 1]);
		}
		Robolectric.buildIntentService(ConnectionService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// Only the last broadcast is read, so the service must send its result after any other
		// broadcast.
		return sent.get(sent.size() - 1);
	}

	private Intent signIn() {
		return request(ConnectionService.ACTION_SIGN_IN_DOWNLOAD_DATA,
			ConnectionService.PARAM_LOGIN, "jan", ConnectionService.PARAM_PASSWORD, "jan123");
	}

	@Test
	public void anUnreachableServerIsANetworkError() {
		mServer.stop();
		assertEquals(ConnectionService.RESULT_CODE_NETWORK_ERROR, signIn().getStringExtra(ConnectionService.RESULT_CODE));
	}

	@Test
	public void anErrorAnswerPassesTheServersMessageOn() {
		// A token the server does not accept yields the error code together with the server's own
		// message text.
		Intent result = request(ConnectionService.ACTION_SEND_STATUS, ConnectionService.PARAM_ACCESS_TOKEN, "stary");
		assertEquals(ConnectionService.RESULT_SEND_STATUS, result.getAction());
		assertEquals(ConnectionService.RESULT_CODE_ERROR, result.getStringExtra(ConnectionService.RESULT_CODE));
		assertEquals("Sesja wygasła, zaloguj się ponownie.", result.getStringExtra(ConnectionService.RET_ERROR_MSG));
	}

	@Test
	public void anEmptyAnswerIsAnError() throws Exception {
		mServer.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", BrigadeServer.DEFAULT_PORT), 0);
		empty.createContext("/", exchange -> {
			// Passing -1 as the length sends headers with no body, so the service gets a 200 with
			// an empty answer.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			assertEquals(ConnectionService.RESULT_CODE_ERROR, signIn().getStringExtra(ConnectionService.RESULT_CODE));
		} finally {
			// Stops at once, so the port is free for the next test's server.
			empty.stop(0);
		}
	}
}
