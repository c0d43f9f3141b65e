/*
 * Row model for a category: name, icon resource and flags.
 */
package ru.elvodex.lockfree.ui;

public class CategoryItem
{
	public String name = "";
	public int id = 0;
	public boolean selected = false;
	public boolean isSimple = false;
	public int img = 0;
}
