/*
 * Gathers helpers that need one Activity. The Yes/No dialog blocks its caller by pumping the queue
 * of the thread it is called on, so it is meant for the main thread, where the dialog's clicks
 * arrive. The store link is built from the running package's name.
 */
package com.bramerel.stickers.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class mTools {

	private final Activity activity;

	public mTools(Activity activity) {
		this.activity = activity;
	}

	public Document getXMLDocument(InputStream inputStream) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(inputStream);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors and malformed XML both come out as IOException, so callers only
			// need to catch one type.
			throw new IOException(e);
		}
	}

	/**
	 * Shows a Yes/No dialog and returns only when it is answered, true for yes. Until then the
	 * main thread's messages are taken from its queue and dispatched here, so the screen keeps
	 * working while the caller waits.
	 */
	public boolean getYesNoWithExecutionStop(String title, String message) {
		// Slot 0 records that a button was pressed and slot 1 holds the answer; an array is used
		// so the anonymous listener can write to them.
		final boolean[] answer = new boolean[2];
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer[1] = which == DialogInterface.BUTTON_POSITIVE;
				answer[0] = true;
			}
		};
		// The dialog can't be cancelled, so back or a tap outside can't close it without setting
		// the answer the loop below waits for.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, listener)
				.setNegativeButton(R.string.dialog_no, listener).show();
		try {
			MessageQueue queue = Looper.myQueue();
			// next is not public, so it is reached by reflection; it returns the queue's next
			// message and waits until one is due.
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			while (!answer[0]) {
				Message msg = (Message) next.invoke(queue);
				// A null message means the queue is quitting; the loop stops and the answer stays
				// false.
				if (msg == null) {
					break;
				}
				// Each message goes to its own handler, as the Looper would send it, so the
				// dialog's click runs and ends the loop.
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return answer[1];
	}

	public String getMarketURI() {
		return "market://details?id=" + activity.getPackageName();
	}

	public void openRateApp() {
		// startActivity throws ActivityNotFoundException if no installed app handles market links.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(getMarketURI())));
	}
}
