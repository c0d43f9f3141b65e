/*
 * Declares the contract for a widget row that accepts apps by package and reports its count.
 */
package ru.elvodex.lockfree.custom;

public interface IWidgets {
	public void addApp(String packageName);
	public int getCount();
}
