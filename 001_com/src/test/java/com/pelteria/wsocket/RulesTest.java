/*
 * Checks how DeviceChangeEvent broadcasts a plug event without a running service. A proxy
 * UkeyService captures the event, and the shared Constants.allChannel map is seeded with one open
 * channel, four closed ones and one that removes itself while being checked.
 */
package com.pelteria.wsocket;

import static org.junit.Assert.assertEquals;

import com.pelteria.wsocket.action.DeviceChangeEvent;
import com.pelteria.wsocket.bean.DeviceEvent;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.service.UkeyService;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/** Rules the commands rest on, without the service. */
public class RulesTest {

	/**
	 * A plug event goes to every open channel and drops the closed ones, also when a client leaves
	 * while the event reaches it.
	 */
	@Test
	public void plugEventToAllClients() throws Exception {
		// One-slot array lets the lambda record the event: the first service call stores it and
		// sets type 2, and any later call throws "stop" to end run.
		DeviceEvent[] seen = new DeviceEvent[1];
		Constants.SERVICE = (UkeyService) Proxy.newProxyInstance(UkeyService.class.getClassLoader(),
				new Class<?>[] { UkeyService.class }, (p, m, a) -> {
					if (seen[0] != null)
						throw new IllegalStateException("stop");
					seen[0] = (DeviceEvent) a[0];
					seen[0].setType(2);
					return null;
				});
		EmbeddedChannel open = new EmbeddedChannel();
		Constants.allChannel.put("open", open);
		for (int i = 0; i < 4; i++) {
			EmbeddedChannel closed = new EmbeddedChannel();
			closed.close();
			Constants.allChannel.put("closed" + i, closed);
		}
		Constants.allChannel.put("leaving", new EmbeddedChannel() {
			@Override
			public boolean isActive() {
				Constants.allChannel.remove("leaving"); // its client disconnects mid-broadcast
				return super.isActive();
			}
		});
		// run may end with the proxy's "stop" exception; any other IllegalStateException message
		// fails the assertion.
		try {
			new DeviceChangeEvent().run();
		} catch (IllegalStateException e) {
			assertEquals("stop", e.getMessage());
		}
		// Only the open channel survives: the four closed ones and the self-removing one are gone
		// from the map.
		assertEquals(Collections.singleton("open"), Constants.allChannel.keySet());
		// The open channel must have received exactly the broadcast frame with the captured event
		// as param.
		assertEquals("{\"cmd\":\"SOF_DevicePlugMessage\",\"param\":{\"type\":2},\"ret\":0}",
				((TextWebSocketFrame) open.readOutbound()).text());
	}
}
