/*
 * Callback for a click that passes a package string and a checked flag.
 */
package ru.elvodex.lockfree.custom;

public interface FastAppClickListener {
	public void onClick(String pack,boolean checked);	
}
