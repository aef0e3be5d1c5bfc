package com.cyreno.sfl.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An event sent through the EventManager: a topic (e.g. "SFL.GameWon"), a unique increasing id and
 * named properties.
 */
public class Event
{
	private static final AtomicLong nextID = new AtomicLong(1);

	private final String topic;
	private final long id;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public Event(String topic)
	{
		this.topic = topic;
		this.id = nextID.getAndIncrement();
	}

	public String getTopic()
	{
		return topic;
	}

	public boolean isTopic(String topic)
	{
		return this.topic != null && this.topic.equals(topic);
	}

	public long getID()
	{
		return id;
	}

	public Event setProperty(String key, Object value)
	{
		properties.put(key, value);
		return this;
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	/** The property as an Integer, or null when it is absent or not a number. */
	public Integer getIntProperty(String key)
	{
		return Shared.getIntFromObject(properties.get(key));
	}
}
