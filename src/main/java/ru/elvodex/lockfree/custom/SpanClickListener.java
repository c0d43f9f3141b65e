/*
 * Callback receiving the type and content of a clicked text span.
 */
package ru.elvodex.lockfree.custom;

public interface SpanClickListener {
	public void onClick(String type, String content);
}
