/*
 * Callbacks that take a response as named-version records, a raw stream, or numbered text entries.
 */
package com.fenbetia.wps;

import java.io.InputStream;
import java.util.LinkedList;

interface ResponseHandler
{
	public void onRecords(LinkedList<NamedVersion> records);
	public void onStream(InputStream in);
	public void onEntry(int seq, String data);
}
