package com.cyreno.sfl.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events by topic, synchronously, to every handler registered for that topic in the order
 * they registered.
 */
public class EventManager
{
	public enum EventStatus { DONT_CARE }

	public interface EventHandler
	{
		EventStatus handleEvent(Event event);
	}

	private static EventManager self = null;

	private final Map<String, List<EventHandler>> handlersByTopic = new HashMap<String, List<EventHandler>>();

	public static EventManager instance()
	{
		if (self == null) {
			self = new EventManager();
		}
		return self;
	}

	private EventManager()
	{

	}

	public void registerEventTopics(EventHandler handler, String... topics)
	{
		for (String topic : topics) {
			List<EventHandler> handlers = handlersByTopic.get(topic);
			if (handlers == null) {
				handlers = new ArrayList<EventHandler>();
				handlersByTopic.put(topic, handlers);
			}
			handlers.add(handler);
		}
	}

	public void sendEvent(Event event)
	{
		List<EventHandler> handlers = handlersByTopic.get(event.getTopic());
		if (handlers == null) {
			return;
		}
		// A copy, so a handler that registers another one doesn't break the loop.
		for (EventHandler handler : new ArrayList<EventHandler>(handlers)) {
			handler.handleEvent(event);
		}
	}
}
