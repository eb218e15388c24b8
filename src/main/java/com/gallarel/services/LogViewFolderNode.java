/*
 * Pairs a DOM Element with a key that serves as both the item's key and value.
 */
package com.gallarel.services;

import com.gallarel.collection.KeyValueItem;

import org.w3c.dom.Element;

public class LogViewFolderNode extends KeyValueItem {
	public Element FolderNode;
	public LogViewFolderNode(String key, Element node) {
		super(key,key);
		this.FolderNode = node;
	}
}
